package com.renlevik.android.networking.image;

import java.io.Serializable;

/**
 * One recognized word of a block.
 */
public class Word implements Serializable {
}
