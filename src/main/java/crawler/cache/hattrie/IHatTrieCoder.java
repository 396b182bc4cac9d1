package crawler.cache.hattrie;

/**
 * Callers treat -1 from getCompressedCode as an unsupported character.
 */
interface IHatTrieCoder {

	/**
	 * @return the alphabet count supported by code table
	 */
	public int getAlphabetCount();
	public byte getCompressedCode(byte b);
	public byte getUncompressedCode(byte b);
	public byte getCompressedCodeLow(byte b, int bitOffset);
	public byte getCompressedCodeHigh(byte b, int bitOffset);
}
