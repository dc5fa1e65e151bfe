/*
 * Loads sign messages for one map from tab-separated asset lists, keeping one id-to-message map
 * per locale. One constructor loads every supported language; the other loads only the requested
 * language plus the default one. Lookups try the requested locale first and fall back to the
 * default language, and addSign writes into the default-language map.
 */
package com.pelnonor.logic;

import com.solsadex.game.GameContext;
import com.solsadex.game.model.Entity;
import com.solsadex.game.util.IOUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

public class SignManager {

    /**
     * Messages keyed by locale, then by sign id "<level>.<x>.<y>".
     */
    private HashMap<Locale, HashMap<String, String>> signs = new HashMap<Locale, HashMap<String, String>>();

    private GameContext ctx;


    public SignManager(GameContext ctx, String mapName) {
        this.ctx = ctx;
        for (int i = 0; i < LogicGS.SUPPORTED_LANGUAGES.size(); i++) {
            Locale lang = LogicGS.SUPPORTED_LANGUAGES.get(i);
            HashMap<String, String> localSigns = loadSigns(ctx, mapName, lang);
            signs.put(lang, localSigns);
        }
    }

    public SignManager(GameContext ctx, String mapName, Locale lang) {
        this.ctx = ctx;
        // The default language is loaded as well, because getSignContent falls back to it.
        if (!lang.equals(LogicGS.DEFAULT_LANG)) {
            signs.put(LogicGS.DEFAULT_LANG, loadSigns(ctx, mapName, LogicGS.DEFAULT_LANG));
        }
        signs.put(lang, loadSigns(ctx, mapName, lang));
    }
    
    /**
     * Reads the default list directly or a translated copy under the translation directory,
     * keeping only lines whose location matches mapName.
     */
    private HashMap<String, String> loadSigns(GameContext ctx, String mapName, Locale lang) {
        HashMap<String, String> localSigns = new HashMap<String, String>();
        BufferedReader br = null;
        try {
            String path;
            if (lang.equals(LogicGS.DEFAULT_LANG)) {
                path = LogicGS.SIGNS_LIST_FILE;
            } else {
                path = LogicGS.TRANSLATIONS_DIR + LogicGS.getLanguageFile(lang) + "/" + LogicGS.SIGNS_LIST_FILE;
            }
            br = new BufferedReader(new InputStreamReader(ctx.getFilesManager().openAssetsInputStream(path), "UTF-8"));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                // Each line is "location<TAB>message"; a line that breaks parsing throws, ending
                // the read and keeping the signs already loaded.
                String[] line = strLine.split("\t");
                String location = line[0];
                String[] locationFields = location.split("\\.");
                // Only the first two dot fields are compared: location "a.b.3.4" belongs to map
                // "a.b".
                if (mapName.equals(locationFields[0]+"."+locationFields[1])) {
                    String message = line[1];
                    localSigns.put(location, message);
                }
            }
        } catch (Exception e) {
        } finally {
            IOUtil.closeQuietly(br);
        }
        return localSigns;
    }



    /**
     * Builds the same id form as the file locations from the current level and the entity's
     * position.
     */
    public String getSignContent(Entity entity, Locale lang) {
        String signId = ctx.getGameController().getCurrentLevelName() + "." + entity.getPosition().getX() + "." + entity.getPosition().getY();
        String message = signs.get(lang).get(signId);
        if (message == null) {
            message = signs.get(LogicGS.DEFAULT_LANG).get(signId);
        }
        return message;
    }

    public void addSign(String pos, String message) {
        String signId = ctx.getGameController().getCurrentLevelName() + "." + pos;
        HashMap<String, String> s = signs.get(LogicGS.DEFAULT_LANG);
        // Only the default-language map gets the sign, so other locales show it through the
        // fallback unless they hold their own text for that id.
        s.put(signId, message);
    }

}
