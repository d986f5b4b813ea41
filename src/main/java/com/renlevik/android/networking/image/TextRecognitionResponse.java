/*
 * Collects recognized blocks in the order they are added; the error flag and message mark a failed
 * recognition.
 */
package com.renlevik.android.networking.image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The text blocks recognized in one picture, or an error.
 */
public class TextRecognitionResponse implements Serializable {

    private final List<Block> blocks = new ArrayList<>();
    private boolean error;
    private String errorMessage;

    public void addBlock(Block block) { blocks.add(block); }
    /**
     * Returns the live list, so changes to it change this response.
     */
    public List<Block> getBlocks() { return blocks; }
    public boolean isError() { return error; }
    /**
     * Callers check isError before trusting the blocks.
     */
    public void setError(boolean error) { this.error = error; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
