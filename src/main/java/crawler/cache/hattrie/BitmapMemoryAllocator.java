package crawler.cache.hattrie;

import crawler.util.BitPosition;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Tracks which ObjectGroups are used with one bit each: 1 means used, 0 free. Groups are kept in
 * arrays of GROUP_PER_ARRAY groups, and each array is stored as ARRAY_SIZE ints.
 */
class BitmapMemoryAllocator implements Serializable {
	private static final long serialVersionUID = -5339491652493347352L;
	
	//const
	private final int GROUP_PER_ARRAY;
	private final int ARRAY_SIZE;
	private final int INT_SIZE_SHIFT= 5; // 32 = 2^5
	private final int INT_SIZE_MASK = 31;// 31 = 2^5-1
	
	//counter
	private int[][] freeBitmap;//apply to int array. if bit is one, then the ObjectGroup is used, otherwise free.
	private int freeGroupCount;
	private int currentArray;
	private int currentOffset;
	private int currentPos;//record free position, 0～31
	
	BitmapMemoryAllocator(int groupSize){
		GROUP_PER_ARRAY = groupSize;
		// Rounds up to whole ints, e.g. groupSize 100 gives 4 ints, which is 128 bits.
		ARRAY_SIZE = (int) Math.ceil((double)groupSize/32);//one int can hold 32 bits
		
		freeBitmap = new int[1][ARRAY_SIZE];
		freeGroupCount = groupSize;
	}
	
	/**
	 * meathod apply, get the next free ObjectGroup in Bitmap. 
	 * @return -1 if no free ObjectGroup, otherwise return the offset of free ObejctGroup.
	 */
	int nextFreeObjectGroup(){
		if(freeGroupCount == 0)
			return -1;
		
		//scan the bitmap until get a free place.
		int limitLoopCount = freeBitmap.length * ARRAY_SIZE;
		int loopCount = 0;
		
		// The scan resumes where the last call stopped. Calling this twice without marking the
		// group returns the same id.
		for(;;){
			if (freeBitmap[currentArray][currentOffset] == -1){
				if (++currentOffset == freeBitmap[currentArray].length){
					if(++currentArray == freeBitmap.length)
						currentArray = 0;
					currentOffset = 0;
				}
				
				if(++loopCount == limitLoopCount)
					throw new RuntimeException("The countes are unconsistency. This is a bug.");
				
				continue;
			}
			
			//current int has a free bit, take its position.
			currentPos = getZeroPos(freeBitmap[currentArray][currentOffset]);
			// Group id = array * ARRAY_SIZE * 32 + offset * 32 + bit. For example, ARRAY_SIZE 4,
			// array 1, offset 2, bit 5 gives 128 + 64 + 5 = 197.
			return ((ARRAY_SIZE<<INT_SIZE_SHIFT)*currentArray + (currentOffset<<INT_SIZE_SHIFT) + currentPos);
		}//end of for(;;)
	}
	
	/** set the current ObjectGroup becoming full. */
	void setCurrentGroupFull(){
		assert((freeBitmap[currentArray][currentOffset]>>>currentPos & 1) == 0);
		freeBitmap[currentArray][currentOffset] |= (1<<currentPos);
		freeGroupCount--;
	}	
	
	void setCurrentGroupAvailable(){
		assert ((freeBitmap[currentArray][currentOffset]>>>currentPos & 1) == 1);
		freeBitmap[currentArray][currentOffset] &= (~(1<<currentPos));
		freeGroupCount++;
	}
	
	/**
	 * Inverse of the id formula: 197 >>> 5 = 6, 6 / 4 = 1, 6 % 4 = 2, 197 & 31 = 5.
	 */
	boolean isAvailable(int groupId){
		int arrayNumber     = (groupId>>>INT_SIZE_SHIFT)/ARRAY_SIZE;
		int arrayOffset     = (groupId>>>INT_SIZE_SHIFT)%ARRAY_SIZE;
		int pos            = groupId & INT_SIZE_MASK;
		
		if((freeBitmap[arrayNumber][arrayOffset]>>>pos & 1) == 0)
			return true;
		else
			return false;
	}
	
	void setGroupAvailable(int groupId){
		int arrayNumber     = (groupId>>>INT_SIZE_SHIFT)/ARRAY_SIZE;
		int arrayOffset     = (groupId>>>INT_SIZE_SHIFT)%ARRAY_SIZE;
		int pos            = groupId & INT_SIZE_MASK;
		
		// The count only goes up when the bit was set, so freeing an already free group leaves it
		// unchanged.
		if((freeBitmap[arrayNumber][arrayOffset]>>>pos & 1) == 1){  // the group is full
			freeBitmap[arrayNumber][arrayOffset] &= (~(1<<pos));
			freeGroupCount++;
		}
	}
	
	/**
	 * The new array starts all free. Its ids begin at the old array count times ARRAY_SIZE times
	 * 32.
	 */
	void expandArray(){
		freeBitmap = Arrays.copyOf(freeBitmap, freeBitmap.length + 1);
		freeBitmap[freeBitmap.length-1] = new int[ARRAY_SIZE];
		freeGroupCount += GROUP_PER_ARRAY;
	}
	
	int getFreeGroupCount(){
		return freeGroupCount;
	}
	
	/**
	 * num must not be -1, which the caller checks before calling.
	 */
	private int getZeroPos(int num){
		return BitPosition.onePosition(~num);
	}
	
}
