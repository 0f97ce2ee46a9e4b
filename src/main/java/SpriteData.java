/**
 * 精灵动画数据容器，从 .SPR 文件加载。
 * 管理贴图ID、图块、像素动画帧、拼装信息等。
 */
final class SpriteData
{
	/** 总动画帧数 */
	short frameCount;
	/** 动画帧数据 (每帧6字节) */
    byte[] frameData = null;
	/** 拼装数据总数 */
	short pieceCount;
	/** 拼装数据 (每组4字节: imageId低字节, imageId高字节(高3位为变换标记), xOffset, yOffset) */
    byte[] pieceData = null;
	/** 动画序列数量 */
	short sequenceCount;
    short[] sequenceOffsets = null;
	/** 单元素总数 */
	short cellCount;
	/** 单元素数据 (每个5字节) */
    byte[] cellData = null;
    short indexCount;
	/** 动画帧索引表（累计计数） */
    short[] indexOffsets = null;

	/**
 * 从 .SPR 文件加载动画数据
 * 按固定顺序读取：frameData → pieceData → sequenceOffsets → cellData → indexOffsets
 *
 * @param filename 资源文件名
 * @param offset 文件偏移量
 * @param showProgress 是否显示加载进度
 * @param memNeeded 加载完成后是否释放资源
 * @return 是否加载成功
 */
	final boolean load(String filename, int offset, boolean showProgress, boolean memNeeded)
	{
        String name = filename;
        if(showProgress) {
            Game.loadResourceIndex(name);
        }

        Game.seekResource(offset);
		try
		{
			this.frameCount = (short) (Game.resourceStream.read() | Game.resourceStream.read() << 8);
			// Each count is a little-endian 16-bit value, read as unsigned when sizing arrays.
			this.frameData = new byte[(this.frameCount & '\uffff') * 6];
			// A short read fails the load, so the arrays never hold partial data on success.
			if(Game.resourceStream.read(this.frameData, 0, (this.frameCount & '\uffff') * 6) != (this.frameCount & '\uffff') * 6)
				return false;
			
			this.pieceCount = (short) (Game.resourceStream.read() | Game.resourceStream.read() << 8);
			this.pieceData = new byte[(this.pieceCount & '\uffff') << 2];
			if(Game.resourceStream.read(this.pieceData, 0, (this.pieceCount & '\uffff') << 2) != (this.pieceCount & '\uffff') << 2)
				return false;
			
			this.sequenceCount = (short) (Game.resourceStream.read() | Game.resourceStream.read() << 8);
			this.sequenceOffsets = new short[(this.sequenceCount & '\uffff') + 1];
			this.sequenceOffsets[0] = 0;
			// Each sequence stores only a one-byte length; the running sum turns lengths into
			// start offsets, e.g. lengths 3, 2 give 0, 3, 5.
			for(int i = 1; i < (this.sequenceCount & '\uffff') + 1; ++i)
				this.sequenceOffsets[i] = (short) ((this.sequenceOffsets[i - 1] & '\uffff') + (Game.resourceStream.read() & 255));
			
			this.cellCount = (short) (Game.resourceStream.read() | Game.resourceStream.read() << 8);
			this.cellData = new byte[(this.cellCount & '\uffff') * 5];
			if(Game.resourceStream.read(this.cellData, 0, (this.cellCount & '\uffff') * 5) != (this.cellCount & '\uffff') * 5)
				return false;
			
			// This count masks each byte, while the earlier counts do not mask the values returned
			// by read().
			this.indexCount = (short) (Game.resourceStream.read() & 255 | (Game.resourceStream.read() & 255) << 8);
			this.indexOffsets = new short[(this.indexCount & '\uffff') + 1];
			this.indexOffsets[0] = 0;
			// Same prefix sum for frames, so indexOffsets[indexCount] is the end of the last
			// frame.
			for(int j = 1; j < (this.indexCount & '\uffff') + 1; ++j)
				this.indexOffsets[j] = (short) ((this.indexOffsets[j - 1] & '\uffff') + (Game.resourceStream.read() & 255));

			if(memNeeded) {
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
