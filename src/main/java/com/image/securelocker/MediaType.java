package com.image.securelocker;

public enum MediaType {
    VIDEO,
    PHOTO,
    AUDIO
}
