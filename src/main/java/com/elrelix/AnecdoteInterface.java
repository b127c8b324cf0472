package com.elrelix;

/**
 * Listener for top and category changes: the top's position or the category's id.
 */
public interface AnecdoteInterface
{
	void onTopChange(int position);

	void onCatChanged(int catId);
}
