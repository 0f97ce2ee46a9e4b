/**
 * 精灵动画数据容器，从资源包条目加载。
 * 管理贴图ID、图块、像素动画帧、拼装信息等。
 */
final class SpriteData
{
	/** 裁切区总数 */
	short cropCount;
	/** 裁切区数据 (每个6字节) */
    byte[] cropData = null;
	/** 拼装数据总数 */
	short pieceCount;
	/** 拼装数据 (每组4字节: 裁切区索引低字节, 索引高字节(高3位为变换标记), xOffset, yOffset) */
    byte[] pieceData = null;
	/** 动画帧数量 */
	short frameCount;
    short[] partOffsets = null;
	/** 单元素总数 */
	short cellCount;
	/** 单元素数据 (每个5字节) */
    byte[] cellData = null;
    short sequenceCount;
	/** 各动画序列的单元偏移表（累计计数） */
    short[] cellOffsets = null;

	/**
 * 从资源包条目加载动画数据
 * 按固定顺序读取：cropData → pieceData → partOffsets → cellData → cellOffsets
 *
 * @param filename 资源文件名
 * @param entry 资源条目编号
 * @param openFile 是否先打开资源文件
 * @param closeAfter 加载完成后是否关闭资源文件
 * @return 是否加载成功
 */
	final boolean load(String filename, int entry, boolean openFile, boolean closeAfter)
	{
        String name = filename;
        if(openFile) {
            Game.loadResourceIndex(name);
        }

        Game.seekResource(entry);
		try
		{
			this.cropCount = (short) (Game.resourceStream.read() | Game.resourceStream.read() << 8);
			// Each count is a little-endian 16-bit value, read as unsigned when sizing arrays.
			this.cropData = new byte[(this.cropCount & '\uffff') * 6];
			// A short read fails the load, so the arrays never hold partial data on success.
			if(Game.resourceStream.read(this.cropData, 0, (this.cropCount & '\uffff') * 6) != (this.cropCount & '\uffff') * 6)
				return false;
			
			this.pieceCount = (short) (Game.resourceStream.read() | Game.resourceStream.read() << 8);
			this.pieceData = new byte[(this.pieceCount & '\uffff') << 2];
			if(Game.resourceStream.read(this.pieceData, 0, (this.pieceCount & '\uffff') << 2) != (this.pieceCount & '\uffff') << 2)
				return false;
			
			this.frameCount = (short) (Game.resourceStream.read() | Game.resourceStream.read() << 8);
			this.partOffsets = new short[(this.frameCount & '\uffff') + 1];
			this.partOffsets[0] = 0;
			// Each frame stores only a one-byte part count; the running sum turns lengths into
			// start offsets, e.g. lengths 3, 2 give 0, 3, 5.
			for(int i = 1; i < (this.frameCount & '\uffff') + 1; ++i)
				this.partOffsets[i] = (short) ((this.partOffsets[i - 1] & '\uffff') + (Game.resourceStream.read() & 255));
			
			this.cellCount = (short) (Game.resourceStream.read() | Game.resourceStream.read() << 8);
			this.cellData = new byte[(this.cellCount & '\uffff') * 5];
			if(Game.resourceStream.read(this.cellData, 0, (this.cellCount & '\uffff') * 5) != (this.cellCount & '\uffff') * 5)
				return false;
			
			// This count masks each byte, while the earlier counts do not mask the values returned
			// by read().
			this.sequenceCount = (short) (Game.resourceStream.read() & 255 | (Game.resourceStream.read() & 255) << 8);
			this.cellOffsets = new short[(this.sequenceCount & '\uffff') + 1];
			this.cellOffsets[0] = 0;
			// Same prefix sum for sequences, so cellOffsets[sequenceCount] is the end of the last
			// sequence.
			for(int j = 1; j < (this.sequenceCount & '\uffff') + 1; ++j)
				this.cellOffsets[j] = (short) ((this.cellOffsets[j - 1] & '\uffff') + (Game.resourceStream.read() & 255));

			if(closeAfter) {
	            Game.closeResource();
			}

			System.gc();
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
}
