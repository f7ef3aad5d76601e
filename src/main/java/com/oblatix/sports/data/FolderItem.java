package com.oblatix.sports.data;

/**
 * Plain holder; fileCount is stored as given and never computed here.
 */
public class FolderItem
{
    public String folderName;
    public int fileCount;    
}
