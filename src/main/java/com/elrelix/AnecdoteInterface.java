package com.elrelix;

/**
 * Listener for top and category changes; each call passes an int delta.
 */
public interface AnecdoteInterface
{
	void onTopChange(int delta);

	void onCatChanged(int delta);
}
