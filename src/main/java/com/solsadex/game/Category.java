/*
 * Integer codes for buttons, actions and joystick directions. Values repeat, for example
 * TOOLBOX_BUTTON, BACKPACK and JOYSTICK_RIGHT are all 0, so a value alone does not identify one
 * constant.
 */
package com.solsadex.game;

public interface Category {
	int TOOLBOX_BUTTON = 0;
	int PVP = 1;
	int QUEST = 2;
	int BACKPACK = 0;
	int CHAT = 1;
	int ADD_FRIEND = 2;
	int FRIENDS = 3;
	int ADD_CLAN_GOLD = 14;
	int TRADE = 4;
	int INFO = 5;
	int REPAIR = 6;
	int ADD_TO_CLAN = 7;
	int SELL = 8;
	int UPGRADE = 9;
	int PRIVATE_CHAT = 10;
	int BUILDING_STORAGE = 11;
	int WAIT = 12;
	int CRAFT = 13;
	int GO_AWAY = 15;
	int REMOVE_FRIEND = 3;
	int NOTIFY = 4;
	
	int JOYSTICK_RIGHT = 0;
	int JOYSTICK_LEFT = 1;
	int JOYSTICK_DOWN = 2;
	int JOYSTICK_UP = 3;
}
