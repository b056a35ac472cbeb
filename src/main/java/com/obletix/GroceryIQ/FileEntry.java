package com.obletix.GroceryIQ;

/**
* An element that represents a single file.
*/
class FileEntry implements Comparable<FileEntry> {
	public String mFileName;
	public long mFileSize;
	public long mModifiedTime;


	//Used to sort files by modified time
	@Override
	public int compareTo(FileEntry another) {
	    // Oldest first; compares rather than subtracts, so large time gaps can't overflow int.
	    return mModifiedTime == another.mModifiedTime ? 0 :(mModifiedTime < another.mModifiedTime ? -1 : 1);
	}		
} // end class FileEntry
