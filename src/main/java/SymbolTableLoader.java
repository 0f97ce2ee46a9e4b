// NOTES
//	The short type values in memory cannot be interpreted as unsigned values without
//		constant conversion.

final class SymbolTableLoader
{
	/**
	 * Entry count of cropData, stored as a signed short; mask it with 0xffff to read it as an
	 * unsigned count of up to 65535.
	 */
	short cropCount;
	byte[] cropData = null;	// 6 bytes per entry

	short partCount;
	byte[] partData = null;	// 4 bytes per entry

	short groupCount;
	/**
	 * Holds groupCount + 1 running totals starting at 0, each adding one unsigned byte delta to
	 * the previous total.
	 */
	short[] groupOffsets = null;

	short cellCount;
	byte[] cellData = null;	// 5 bytes per entry

	short sequenceCount;
	short[] cellOffsets = null;

	/**
	 * Sets each count to -1 and drops each array so the tables can be collected before another
	 * load.
	 */
	final void reset() {
		cropCount = -1;
		cropData = null;

		partCount = -1;
		partData = null;

		groupCount = -1;
		groupOffsets = null;

		cellCount = -1;
		cellData = null;

		sequenceCount = -1;
		cellOffsets = null;

		System.gc();
	}

	/**
	 * Opens tabsFile, reads every table of the given entry, then closes the file.
	 */
	final boolean load( String tabsFile, int entry )
	{
		return readTables( tabsFile, entry, true, true );
	}

	/**
	 * The sections are read in a fixed order because each one begins where the previous one ended.
	 */
	private boolean readTables( String tabsFilePath, int entry, boolean openFile, boolean closeAfter )
	{
		if ( openFile ) {
			PinballCanvas.openResource( tabsFilePath );
		}

		PinballCanvas.selectEntry( entry );

		try {
			// Crop entry count

			this.cropCount = (short) ( PinballCanvas.resourceStream.read() | ( PinballCanvas.resourceStream.read() << 8 ) );

			this.cropData = new byte[6 * ( this.cropCount & 0xffff )];

			// A short read returns false and leaves the earlier tables loaded.
			if ( PinballCanvas.resourceStream.read( this.cropData, 0, 6 * ( this.cropCount & 0xffff ) ) != ( 6 * ( this.cropCount & 0xffff ) ) ) {
				return false;
			}

			// Part entry count

			partCount = (short) ( PinballCanvas.resourceStream.read() | ( PinballCanvas.resourceStream.read() << 8 ) );

			partData = new byte[4 * ( partCount & 0xffff )];

			if ( PinballCanvas.resourceStream.read( partData, 0, 4 * ( partCount & 0xffff ) ) != ( 4 * ( partCount & 0xffff ) ) ) {
				return false;
			}

			// Group count; offsets are accumulated from one-byte deltas

			groupCount = (short) ( PinballCanvas.resourceStream.read() | ( PinballCanvas.resourceStream.read() << 8 ) );

			groupOffsets = new short[( groupCount & 0xffff ) + 1];

			groupOffsets[0] = 0;

			for ( int i = 1; i < ( groupCount & 0xffff ) + 1; i++ ) {
				// Deltas 3, 5, 2 give 0, 3, 8, 10; totals past 32767 wrap negative and read back
				// correctly with & 0xffff.
				groupOffsets[i] = (short) ( groupOffsets[i - 1] + ( PinballCanvas.resourceStream.read() & 0xff ) );
			}

			// Cell entry count

			cellCount = (short) ( PinballCanvas.resourceStream.read() | ( PinballCanvas.resourceStream.read() << 8 ) );

			cellData = new byte[5 * ( cellCount & 0xffff )];

			if ( PinballCanvas.resourceStream.read( cellData, 0, 5 * ( cellCount & 0xffff ) ) != ( 5 * ( cellCount & 0xffff ) ) ) {
				return false;
			}

			// Sequence count

			sequenceCount = (short) ( ( PinballCanvas.resourceStream.read() & 0xff ) | ( ( PinballCanvas.resourceStream.read() & 0xff ) << 8 ) );

			cellOffsets = new short[( sequenceCount & 0xffff ) + 1];

			cellOffsets[0] = 0;

			for ( int i = 1; i < ( sequenceCount & 0xffff ) + 1; i++ ) {
				cellOffsets[i] = (short) ( cellOffsets[i - 1] + ( PinballCanvas.resourceStream.read() & 0xff ) );
			}

			if ( closeAfter ) {
				PinballCanvas.closeResource();
			}

			System.gc();
		}
		catch ( Exception e ) {
			// Any exception from the stream also ends the load with false.
			return false;
		}

		return true;
	}
}
