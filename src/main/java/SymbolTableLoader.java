// NOTES
//	The short type values in memory cannot be interpreted as unsigned values without
//		constant conversion.

final class SymbolTableLoader
{
	/**
	 * Entry count of table6, stored as a signed short; mask it with 0xffff to read it as an
	 * unsigned count of up to 65535.
	 */
	short count6;
	byte[] table6 = null;	// 6 bytes per entry

	short count4;
	byte[] table4 = null;	// 4 bytes per entry

	short groupCount;
	/**
	 * Holds groupCount + 1 running totals starting at 0, each adding one unsigned byte delta to
	 * the previous total.
	 */
	short[] groupOffsets = null;

	short count5;
	byte[] table5 = null;	// 5 bytes per entry

	short count2;
	short[] offsets2 = null;

	/**
	 * Sets each count to -1 and drops each array so the tables can be collected before another
	 * load.
	 */
	final void reset() {
		count6 = -1;
		table6 = null;

		count4 = -1;
		table4 = null;

		groupCount = -1;
		groupOffsets = null;

		count5 = -1;
		table5 = null;

		count2 = -1;
		offsets2 = null;

		System.gc();
	}

	/**
	 * Opens tabsFile, reads every table starting at byte offset mapIndex, then closes the file.
	 */
	final boolean load( String tabsFile, int mapIndex )
	{
		return readTables( tabsFile, mapIndex, true, true );
	}

	/**
	 * The sections are read in a fixed order because each one begins where the previous one ended.
	 */
	private boolean readTables( String tabsFilePath, int tabsOffset, boolean openFile, boolean closeAfter )
	{
		if ( openFile ) {
			PinballCanvas.openResource( tabsFilePath );
		}

		PinballCanvas.selectEntry( tabsOffset );

		try {
			// Table 6 entry count

			this.count6 = (short) ( PinballCanvas.resourceStream.read() | ( PinballCanvas.resourceStream.read() << 8 ) );

			this.table6 = new byte[6 * ( this.count6 & 0xffff )];

			// A short read returns false and leaves the earlier tables loaded.
			if ( PinballCanvas.resourceStream.read( this.table6, 0, 6 * ( this.count6 & 0xffff ) ) != ( 6 * ( this.count6 & 0xffff ) ) ) {
				return false;
			}

			// Table 4 entry count

			count4 = (short) ( PinballCanvas.resourceStream.read() | ( PinballCanvas.resourceStream.read() << 8 ) );

			table4 = new byte[4 * ( count4 & 0xffff )];

			if ( PinballCanvas.resourceStream.read( table4, 0, 4 * ( count4 & 0xffff ) ) != ( 4 * ( count4 & 0xffff ) ) ) {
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

			// Table 5 entry count

			count5 = (short) ( PinballCanvas.resourceStream.read() | ( PinballCanvas.resourceStream.read() << 8 ) );

			table5 = new byte[5 * ( count5 & 0xffff )];

			if ( PinballCanvas.resourceStream.read( table5, 0, 5 * ( count5 & 0xffff ) ) != ( 5 * ( count5 & 0xffff ) ) ) {
				return false;
			}

			// Table 2 offset count

			count2 = (short) ( ( PinballCanvas.resourceStream.read() & 0xff ) | ( ( PinballCanvas.resourceStream.read() & 0xff ) << 8 ) );

			offsets2 = new short[( count2 & 0xffff ) + 1];

			offsets2[0] = 0;

			for ( int i = 1; i < ( count2 & 0xffff ) + 1; i++ ) {
				offsets2[i] = (short) ( offsets2[i - 1] + ( PinballCanvas.resourceStream.read() & 0xff ) );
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
