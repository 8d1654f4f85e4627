package com.gardenor.photoviewer;

import java.util.ArrayList;

class ThumbDirInfo {
    final CWThumbBrowser browser;
    String dirPath;
    int actualThumbCount;
    ArrayList idList;
    
    /**
     * actualThumbCount starts at 1, not 0. dirPath starts null and idList empty.
     */
    ThumbDirInfo(CWThumbBrowser thumbdbrowser) {
    	super();
    	browser = thumbdbrowser;
    	
    	dirPath = null;
    	actualThumbCount = 1;
    	idList = new ArrayList();
    }

    @Override
    public String toString() {
    	return "mDirPath = " + dirPath +
    			", mActualThumbCount = " + actualThumbCount +
    			", mIdList.size() = " + idList.size() +
    			"";
    }
}
