package com.lorrevan.chat1.util.cropimage;

/**
 * One image of an IImageList.
 */
public interface IImage {
}
