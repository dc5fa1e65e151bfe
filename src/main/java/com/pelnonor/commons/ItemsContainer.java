/*
 * Single callback that receives the tapped ItemView from the views the window holds.
 */
package com.pelnonor.commons;

/**
 * Window holding item views; told when one is tapped.
 */
public interface ItemsContainer {
	void itemClicked(ItemView itemView);
}
