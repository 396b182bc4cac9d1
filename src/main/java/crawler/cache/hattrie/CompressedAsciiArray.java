/*
 * Keeps a small map from byte keys to fixed-length byte values in two packed arrays. Each key is
 * stored as a 16-bit length followed by one 6-bit code per character, packed back to back at any
 * bit offset, and the list ends with a 16-bit all-ones terminator. The value of the n-th stored
 * key occupies slot n of the values array. Lookups and inserts both run through find, a linear
 * scan from the start, and put appends where find met the terminator. The iterator, transferTo and
 * countLeadingCharactor walk the same layout to decode, split or count the stored keys.
 */
package crawler.cache.hattrie;

import java.io.Serializable;
import java.util.Arrays;

class CompressedAsciiArray implements Serializable {

	private static final long serialVersionUID = 1883963772514062647L;
	
	/*
	 * keys:
	 * <---------------------------------------------------------------------------------->
	 * |KEY1-Length | KEY1 | KEY2-Length | KEY2 | ... | KEY-Terminater |
	 * <---------------------------------------------------------------------------------->
	 * values (separate array, fixed length per entry):
	 * |VALUE1 | VALUE2 | ... |
	 * */
	private static final int KEY_MAX_LENGTH = 65534; // a key can contain at most 2^16-2=65534 elements 
	private static final int TERMINATOR = 65535; 	 // Terminator
	private static final int KEYLENGTH_BYTE_SIZE= 2; // Key Length 16bits
	private static final int KEYLENGTH_BIT_SIZE = 16;// Key Length 16bits
	private static final int ELEMENT_BIT_SIZE = 6;   // each alphabet occupies 6 bits
	private static final int ELEMENT_MASK = 63; //low 6bits is 3f, 2^6-1=63
	
	private byte[] keys ;        
	/**
	 * All slots share one width, so every put, get and iterator read on an instance must use the
	 * same value length or the slots misalign.
	 */
	private byte[] values;  
	
	CompressedAsciiArray(){
		keys = new byte[2];
		keys[0] = keys[1] = (byte)255; 	//ffff      
		values = new byte[0];
	}
	
	byte[] get(byte[] key, int offset, int keyLength, int valueLength, IHatTrieCoder coder) {
		int count = find(key,offset,keyLength,null, coder);
		if (count == -1) {
			return null;
		}
		else{
			byte[] ret = Arrays.copyOfRange(
					values,
					count*valueLength, 
					(count+1)*valueLength);
			return ret;
		}
	}
	
	byte[] put (byte[] key, int offset, int len, byte[] value, IHatTrieCoder coder){
		if(len > KEY_MAX_LENGTH){
			throw new RuntimeException("Key length is too large: " + len);
		}
		
		byte[] ret = null;
		// Set by find: on a miss it holds the terminator's byte and bit position and the number of
		// stored keys, which becomes the new value slot; on a hit only pos[2] is used below.
		int[] pos = new int[3];
		//pos[0] = byte offset, pos[1] = bit offset, pos[2] = value offset
		int count = find(key, offset, len, pos, coder);
		if (count >= 0) {
			ret = Arrays.copyOfRange(
					values, 
					pos[2]*value.length, 
					(pos[2]+1)*value.length);
		}else{
			// Byte where the new terminator begins, counting 16 length bits plus 6 bits per
			// element from the current bit; an empty array and len 3 give (0 + 18 + 16) >>> 3 = 4.
			int newLastIndex = pos[0] + (pos[1] + (len*ELEMENT_BIT_SIZE+KEYLENGTH_BIT_SIZE) >>> 3);
			
			expandKeyArray(newLastIndex + KEYLENGTH_BYTE_SIZE + 1);
			expandValueArray( value.length );
			
			// The old terminator's bits are all ones and the writes below use OR, so those 16 bits
			// are cleared first.
			fillZeroBit(keys, pos[0], pos[1], KEYLENGTH_BIT_SIZE); //fill zero
			assignShortValue(keys, len, pos[0], pos[1]); 
			applyCompressedCode(key, offset, len, pos[0] + KEYLENGTH_BYTE_SIZE, pos[1], coder);  //assign array elements
			// The length field adds whole bytes, so the terminator's bit offset is (start bit +
			// element bits) mod 8; the example above gives 18 & 7 = 2, and keys has grown to 7
			// bytes.
			assignTerminator(keys, newLastIndex,pos[1] + len*ELEMENT_BIT_SIZE & 7); // create terminator.
		}
		
		for(int i=0; i<value.length; i++){
			values[pos[2]*value.length+i] = value[i];
		}
		return ret;
	}

	private void expandValueArray(int expandLength) {
		values = Arrays.copyOf(values, values.length + expandLength);
	}

	/**
	 * Returns the index of the equal stored key or -1. Stored keys of a different length are
	 * skipped unread, so an unsupported byte throws only while it is compared against a stored key
	 * of equal length.
	 */
	private int find(byte[] key, int offset, int len, int[] pos,IHatTrieCoder coder){
		if(len > KEY_MAX_LENGTH){
			throw new RuntimeException("Key length is too long: " + len);
		}
		int index = 0;  //byte offset
		int bitOffset = 0; //bit offset
		int count = -1;//Added to return 0.
		
		for (;;) {
			count++;
			
			//get the length for current key ,and move the byte & bit offset;
			int currentLength = getShortValue(keys, index, bitOffset); 
			if (currentLength == TERMINATOR) {
				if(pos != null){
					pos[0] = index;
					pos[1] = bitOffset;
					pos[2] = count;
				}
				return -1;
			}else{
				index += KEYLENGTH_BYTE_SIZE;
			}
			
			//move to the next element.
			if(currentLength == len){
				boolean matched = true;
				//check each character is supported, then compare it with the stored code.
				for (int i = 0; i < len; i++) {
					byte b = key[offset + i];
					// Negative bytes are rejected first because UrlCompressCoding indexes a
					// 128-entry table with the byte.
					if(b >=0 && coder.getCompressedCode(b) != -1){
						byte toComp = (byte) ((keys[index]&0xff)>>>bitOffset);
						if(bitOffset > KEYLENGTH_BYTE_SIZE){
							toComp |= (byte) ((keys[index+1]&0xff)<<(8 - bitOffset));
						}
						
						toComp &= ((byte)ELEMENT_MASK); //low 6bits
						
						if(toComp == coder.getCompressedCode(b)){
							bitOffset += ELEMENT_BIT_SIZE;
							index += bitOffset >>> 3; //bit offset move to a byte (bit offset>3)
							bitOffset &= 7; //Update bit offset
						}else{
							// Skips the rest of this stored key, the element just compared
							// included: with length 5 and a mismatch at i = 1 that is 24 bits.
							bitOffset += ELEMENT_BIT_SIZE * (currentLength - i);
							index += bitOffset >>> 3;
							bitOffset &= 7;
							matched = false;
							break; //not found
						}
					}else
						throw new RuntimeException("The key contains illegal charactor: " + b);
				}
				
				//all elements are the same.
				if(matched){
					if(pos != null){
						pos[0] = index;
						pos[1] = bitOffset;
						pos[2] = count;
					}
					return count;
				}
			}else{
				bitOffset += ELEMENT_BIT_SIZE * currentLength;
				index += bitOffset >>> 3;
				bitOffset &= 7;
			}
			
		}//end of for(;;);
	}
	
	private void expandKeyArray(int newLength){
		keys = Arrays.copyOf(keys, newLength);
	}
	
	/**
	 * Reads 16 bits starting at bitOffset, low bits first, over up to three bytes; the third is
	 * needed only for a nonzero offset, and the mask drops its bits past 16.
	 */
	private int getShortValue(byte[] b, int index, int bitOffset){
		int ret = 0;
		ret |= (b[index]   & 0xff) >>> bitOffset;
		ret |= (b[index+1] & 0xff) << (8 - bitOffset);
		if (bitOffset != 0)
			ret |= ((b[index+2] & 0xff) << (16 - bitOffset)) & 0xFFFF;	
		return ret;
	}
	
	private void assignShortValue(byte[] b, int value, int index, int bitOffset){
		assert ((value >= 0) && (value <= 65535));
		b[index]   |= value << bitOffset;
		b[index+1] |= value >> (8-bitOffset);
		if (bitOffset != 0)
			b[index+2] |= value >> (16 - bitOffset);
	}
	
	/** 
	 * set the array Terminator
	 * @param c       array
	 * @param index   byte offset
	 * @param bitOffset   bit offset
	 */
	private void assignTerminator(byte[] c, int index, int bitOffset){
		
		// Writes 16 consecutive ones: the first byte from bitOffset up, the whole next byte, and
		// the low bitOffset bits of a third.
		c[index] |= (byte)(255<<bitOffset);     
		c[index+1] = (byte)255;
		if (bitOffset != 0)
			c[index+2] = (byte)(255>>(8-bitOffset));
	}

	/**
	 * apply compressed code for key.
	 */
	private void applyCompressedCode(byte[] key, int offset, int len, int index, int bitOffset, IHatTrieCoder coder){
		assert (bitOffset < 8);
		byte b;
		for (int i = 0; i < len; i++) {
			b = key[offset+i];
			if(b < 0 || coder.getCompressedCode(b) == -1)
				throw new RuntimeException("The key contains illegal charactor: " + new String(new byte[]{b}));
			
			b = coder.getCompressedCode(b);
			keys[index] |= (byte)(b<<bitOffset);
			
			// From bit 2 up the element reaches the end of the byte, so the index moves on; at
			// exactly 2 the spilled part is zero and the next element starts at bit 0.
			if(bitOffset >= KEYLENGTH_BYTE_SIZE)
				keys[++index] |= (byte)(b >>> (8-bitOffset));	
			
			//Update bit offset value, bitOffset + 6 may exceed 7,
			//so we use &7 to take it modulo 8.
			bitOffset = (bitOffset + ELEMENT_BIT_SIZE) & 7;
		}
	}
	
	private byte[] getUncompressedArray(byte[] c, int index, int bitOffset, IHatTrieCoder coder){
		int size = getShortValue(keys, index, bitOffset);
		if (size == TERMINATOR) {
			return null;
		}
		else
			index += 2;
		
		byte[] ret = new byte[size];
		for (int i = 0; i < ret.length; i++){
			byte b = (byte)((keys[index]&0xff)>>>bitOffset);
			if(bitOffset > KEYLENGTH_BYTE_SIZE)
				b |= (byte)((keys[index+1]&0xff)<<(8 - bitOffset));
			b &= ELEMENT_MASK;
			ret[i] = coder.getUncompressedCode(b);
			
			//update bit offset
			bitOffset += ELEMENT_BIT_SIZE;
			index += bitOffset>>>3; 
			bitOffset &= 7;
		}
		return ret;
	}
	
	/**
	 * Clears bitLength bits from bitOffset, keeping the bits below bitOffset in the first byte and
	 * those past the range in the last.
	 */
	private void fillZeroBit(byte[] c, int index, int bitOffset, int bitLength) {
		while(bitLength > 0){
			if(bitLength < 8)
				c[index] &= (255>>>(8-bitOffset)) | (255<<(bitOffset+bitLength));
			else
				c[index] &= (255>>>(8-bitOffset));
			index++;
			bitLength -= (8-bitOffset);
			bitOffset = 0;
		}
	}

	public AsciiArrayIterator iterator(){
		return new AsciiArrayIterator();
	}
	
	/**
	 * index and offset point at the current entry's length field and count is its value slot, all
	 * starting at the first entry; callers check end before reading the current key or value.
	 */
	class AsciiArrayIterator{
		
		int index;
		int offset;
		int count;
		
		private AsciiArrayIterator() {}
		
		boolean end(){
			if (getShortValue(keys, index, offset) == TERMINATOR) 
				return true;
			return false;
		}
		
		byte[] currentKey(IHatTrieCoder coder){
			byte[] ret = getUncompressedArray(keys, index, offset,coder);
			return ret;
		}
		
		byte[] currentValue(int valueLength){
			return Arrays.copyOfRange(values, count*valueLength, (count+1)*valueLength);
		}
		
		void forward(){
			int length = CompressedAsciiArray.this.getShortValue(keys, index, offset);
			if (length == TERMINATOR) 
				return;
			
			index += KEYLENGTH_BYTE_SIZE;
			offset += ELEMENT_BIT_SIZE*length;
			index += offset>>>3;
			offset &= 7;
			count++;
		}
	}
	
	/**
	 * Moves each entry whose first character's code lies in [leftCode, rightCode] into newSlot and
	 * rebuilds this array from the rest in their stored order; this array's contents are replaced
	 * only after the whole scan.
	 */
	void transferTo(CompressedAsciiArray newSlot, int leftCode, int rightCode, int valueLength,IHatTrieCoder coder){
		AsciiArrayIterator iter = this.iterator();
		CompressedAsciiArray localArray = new CompressedAsciiArray();
		
		while(!iter.end()){
			byte[] key = iter.currentKey(coder);
			byte[] value = iter.currentValue(valueLength);
			iter.forward();
			int code = coder.getCompressedCode(key[0]);
			if(code >= leftCode && code <= rightCode) {
				newSlot.put(key, 0, key.length, value,coder);
			}else
				localArray.put(key, 0, key.length, value,coder);
		}
		this.keys = localArray.keys;
		this.values = localArray.values;
	}
	
	/**
	 * For each stored key longer than position, adds one to the counter at that key's 6-bit code
	 * at that position, so the counter array must be longer than the largest stored code.
	 */
	void countLeadingCharactor(int[] leadingCharCounter, int position) {
		int len;
		int index = 0;
		int index2 = 0;
		int bitOffset = 0;
		int bitOffset2 = 0;
		
		while (true) {
			len = getShortValue(keys, index, bitOffset);
			if (len == TERMINATOR) 
				return;
			
			//if the key length is greater than the position.
			if(position < len){
				// Skips 16 length bits plus 6 per earlier element from the entry's start: position
				// 2 at bit offset 4 gives 4 + 28 = 32, which is byte index + 4, bit 0.
				bitOffset2 = bitOffset + (KEYLENGTH_BIT_SIZE + ELEMENT_BIT_SIZE*position);
				index2 = index + (bitOffset2>>>3);
				bitOffset2 &= 7;
				
				byte b = (byte) ((keys[index2]&0xff)>>>bitOffset2);
				if(bitOffset2 > KEYLENGTH_BYTE_SIZE)
					b |= (byte) ((keys[index2+1]&0xff)<<(8 - bitOffset2));
				b &= ELEMENT_MASK;
				
				leadingCharCounter[b]++;
			}
			
			bitOffset += KEYLENGTH_BIT_SIZE + (len * ELEMENT_BIT_SIZE);
			index += bitOffset>>>3;
			bitOffset &= 7;
		}
	}
	
	void countLeadingCharactor(int[] leadingCharCounter) {
		countLeadingCharactor(leadingCharCounter, 0);
	}
}
