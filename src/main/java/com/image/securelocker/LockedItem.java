package com.image.securelocker;

import java.util.ArrayList;

public class LockedItem{
    public String name;
    public String path;
    public long time;
    public String displayPic;

    ArrayList<LockedItem> mLockedItems=new ArrayList<>();
    public int itemType = 0;
}
