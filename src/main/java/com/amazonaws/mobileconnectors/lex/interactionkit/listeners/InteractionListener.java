/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.listeners;

public interface InteractionListener {
}
