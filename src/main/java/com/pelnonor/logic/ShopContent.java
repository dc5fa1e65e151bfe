/*
 * Holds one shop's price ratios and stock, and decides which backpack items it will buy. The
 * static getShop loads a shop once from the asset "shops/<id>" and caches it by id; get builds
 * that id from the level name and the shop entity's x and y, joined by dots. Only market shops
 * change their stock: bought removes an item, and sold adds one and rewrites the shop file.
 */
package com.pelnonor.logic;

import com.solsadex.game.GameContext;
import com.solsadex.game.model.Entity;
import com.solsadex.game.util.IOUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class ShopContent {

    /**
     * Loaded shops keyed by shop id; filled only by getShop and never cleared here, so a shop's
     * stock changes persist between lookups.
     */
    private static HashMap<String, ShopContent> shops = new HashMap<String, ShopContent>();

    private float priceSellRatio;
    private float priceBuyRatio;
    /**
     * Stocked item ids, repeats allowed; in a market each repeat counts as one more copy on hand.
     */
    private ArrayList<Integer> items;
    /**
     * Set at load time; when true, a non-market shop buys only items that carry mana.
     */
    private boolean magic;
    /**
     * Types of the stocked items; a non-market shop buys only items of these types.
     */
    private HashSet<ItemType> itemTypes;
    private boolean market;
    private String shopId;

    public ShopContent(float priceSellRatio, float priceBuyRatio,
                       ArrayList<Integer> items, boolean magic, HashSet<ItemType> itemTypes, boolean market, String locationId) {
        this.priceSellRatio = priceSellRatio;
        this.priceBuyRatio = priceBuyRatio;
        this.items = items;
        this.magic = magic;
        this.itemTypes = itemTypes;
        this.market = market;
        this.shopId = locationId;
    }

    public float getSellRatio() {
        return priceSellRatio;
    }

    public float getBuyRatio() {
        return priceBuyRatio;
    }

    public boolean isMarket() {
        return market;
    }

    /**
     * Builds an item for each backpack id and returns the ids of the ones this shop would buy,
     * keeping backpack order and duplicates.
     */
    public ArrayList<Integer> getBuyItems(ArrayList<Integer> backpackItemIds, ItemManager itemManager) {
        ArrayList<Integer> buyItems = new ArrayList<Integer>();
        for (int i = 0; i < backpackItemIds.size(); i++) {
            Item item = itemManager.createItemById(backpackItemIds.get(i));
            if (market && item.hasParam(ItemParam.PRICE)) {
                // A market buys any priced item until it holds three copies: with id 7 stocked
                // twice, frequency is 2 and 7 is accepted; with three, it is refused.
                if (Collections.frequency(items, item.getId()) < 3) {
                    buyItems.add(item.getId());
                }
            } else if (itemTypes.contains(item.getType()) && item.hasParam(ItemParam.PRICE) &&
                    (!magic || item.hasParam(ItemParam.MANA))) {
                buyItems.add(item.getId());
            }
        }
        return buyItems;
    }

    public ArrayList<Integer> getSellItems() {
        ArrayList<Integer> items;
        // A non-market shop returns its own stock list, not a copy, so the caller's changes reach
        // the shop.
        if (!market) {
            items = this.items;
        } else {
            // A market lists each stocked id once, in HashSet order.
            HashSet<Integer> uniqueItems = new HashSet<Integer>(this.items);
            items = new ArrayList<Integer>(uniqueItems);
        }
        return items;
    }

    public void bought(Integer itemId) {
        if (market) {
            // remove(Object) takes out one occurrence of the id, not an index.
            items.remove(itemId);
        }
    }

    public void sold(Integer itemId) {
        if (market) {
            items.add(itemId);
            saveContent();
        }
    }

    /**
     * Writes the sell ratio, the buy ratio, then one line of "market" followed by the
     * space-separated ids, which is the layout getShop reads; write errors are ignored.
     */
    private void saveContent() {
        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter("assets/shops/"+shopId)));
            out.println(priceSellRatio);
            out.println(priceBuyRatio);
            out.print("market");
            for (int i = 0; i < items.size(); i++) {
                out.print(" " + String.valueOf(items.get(i)));
            }
        } catch (IOException e) {
        } finally {
            IOUtil.closeQuietly(out);
        }
    }

    public static ShopContent get(Entity shop, ItemManager itemManager, GameContext ctx) {
        // Shop id, for example level name "town" at (3, 4) gives "town.3.4".
        String shopId = ctx.getGameController().getCurrentLevelName()+"."+shop.getPosition().getX()+"."+shop.getPosition().getY();
        return getShop(shopId, itemManager, ctx);
    }

    public static ShopContent getShop(String shopId, ItemManager itemManager, GameContext ctx) {
        if (!shops.containsKey(shopId)) {
            HashSet<ItemType> itemTypes = new HashSet<ItemType>();
            ArrayList<Integer> items = new ArrayList<Integer>();
            boolean magic;
            int manaItems = 0;
            boolean market = false;
            BufferedReader br = null;
            try {
                // The file's first two lines are the sell and buy ratios; the third holds
                // space-separated item ids plus an optional "market" token.
                br = new BufferedReader(new InputStreamReader(ctx.getFilesManager().openAssetsInputStream("shops/"+shopId)));
                float priceSellRatio = Float.valueOf(br.readLine());
                float priceBuyRatio = Float.valueOf(br.readLine());
                String[] itemsStr = br.readLine().split(" ");
                for (String itemStr : itemsStr) {
                    // Skips empty tokens left by repeated spaces.
                    if (itemStr.length() > 0) {
                        if (itemStr.equals("market")) {
                            market = true;
                        } else {
                            int itemId = Integer.valueOf(itemStr);
                            items.add(itemId);
                            Item item = itemManager.createItemById(itemId);
                            if (item.hasParam(ItemParam.MANA)) manaItems++;
                            itemTypes.add(item.getType());
                        }
                    }
                }
                // the shop deals in magic goods when more than half of its items carry mana
                magic = manaItems > 0.5 *items.size();
                ShopContent shopContent = new ShopContent(priceSellRatio, priceBuyRatio, items, magic, itemTypes, market, shopId);
                shops.put(shopId, shopContent);
            } catch (IOException e) {
            } finally {
                IOUtil.closeQuietly(br);
            }
        }
        // Returns null when the file could not be read, since nothing was cached.
        return shops.get(shopId);
    }

}
