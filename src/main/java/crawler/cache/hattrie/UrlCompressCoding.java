/*
 * Maps the 39 characters it accepts ('-', '.', '_', digits and lowercase letters) to 6-bit codes 0
 * to 38 and back, with every other ASCII byte mapping to -1. All tables are static and filled once
 * by the static block, so every instance shares them. The full tables hold each code pre-shifted
 * for bit offsets 0 to 7, split into the part that lands in the current byte and the part that
 * spills into the next.
 */
package crawler.cache.hattrie;

import java.io.Serializable;

final class UrlCompressCoding implements IHatTrieCoder, Serializable{

	private static final long serialVersionUID = -4947832408348250381L;
	public static byte[] compressTable = new byte[128];
	public static byte[] uncompressTable = new byte[128];
	public static byte[][] compressFullTableHigh = new byte[128][16];
	public static byte[][] compressFullTableLow = new byte[128][16];

	
	static{
		// initCompressTable runs first because the two full-table builders read compressTable.
		initCompressTable();
		initUnCompressTable();
		initCompressFullTableHigh();
		initCompressFullTableLow();
	}
	
	/**
	 * Has no initializer, so the value set during the static block above is kept even though this
	 * declaration comes later.
	 */
	private static int alphabetCount;
	
	@Override
	public int getAlphabetCount() {
		return alphabetCount;
	}
	
	private static void initCompressFullTableLow() {
		for(int i=0; i<128; i++){
			for(int j=0; j<8; j++){
				if(compressTable[i] == -1)
					compressFullTableLow[i][j] = (byte)-1;
				else
					compressFullTableLow[i][j] = (byte)(compressTable[i]<<j);
			}
		}
		
	}
	/**
	 * Holds the part of a code that spills into the next byte when written at bit j; with the low
	 * table, 'z' (code 38) at offset 4 splits into 96 in the current byte and 2 in the next. Only
	 * columns 0 to 7 of the 16 are filled.
	 */
	private static void initCompressFullTableHigh() {
		for(int i=0; i<128; i++){
			for(int j=0; j<8; j++){
				if(compressTable[i] == -1)
					compressFullTableHigh[i][j] = (byte)-1;
				else
					compressFullTableHigh[i][j] = (byte)(compressTable[i]>>>(8-j));
			}
		}
	}

	@Override
	public byte getCompressedCode(byte b) {
		return compressTable[b];
	}
	
	public byte getUncompressedCode(byte b){
		return uncompressTable[b];
	}
	
	private static void initCompressTable(){
		int i;
		byte code = 0;
		for(i=0; i<compressTable.length; i++)
			compressTable[i] = (byte)-1;
		
		//hyphen, dot and underline
		compressTable['-'] = code++;
		compressTable['.'] = code++;
		compressTable['_'] = code++;
		
		//digit
		for(i='0'; i<='9'; i++)
			compressTable[i] = code++;
		
		//smallcase
		for(i='a'; i<='z'; i++)
			compressTable[i] = code++;
		
		alphabetCount = code;
	}
	
	private static void initUnCompressTable(){
		int i;
		for(i=0; i<uncompressTable.length; i++){
			uncompressTable[i] = (byte)-1;
		}
		
		uncompressTable[0] = '-';
		uncompressTable[1] = '.';
		uncompressTable[2] = '_';
		
		for(i=3; i<13; i++)
			uncompressTable[i] = (byte)('0'+(i-3));
		for(i=13; i<39; i++)
			uncompressTable[i] = (byte)('a'+(i-13));
	}

	@Override
	public byte getCompressedCodeLow(byte b, int bitOffset) {
		return compressFullTableLow[b][bitOffset];
	}

	@Override
	public byte getCompressedCodeHigh(byte b, int bitOffset) {
		return compressFullTableHigh[b][bitOffset];
	}
	
}
