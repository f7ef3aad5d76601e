package com.oblatix.sports.data;

/**
 * Plain holder of a camera folder: its row id in the folders table and its name.
 */
public class FolderItem
{
    public String folderName;
    public int folderId;    
}
