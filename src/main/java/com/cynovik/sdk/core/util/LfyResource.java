/*
 * Maps SDK content onto folders under the app's external files directory and loads catalog, map
 * and guide data from them. Paths are built from a cache folder and a files folder, both created
 * on demand, with catalog items under a per-app subfolder and each guide under a folder named from
 * its id and bundle version. Loader methods read JSON or plist files at those paths, and the guide
 * loaders build Tour or Game models from the plist's root dictionary.
 */
package com.cynovik.sdk.core.util;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.tour.Tour;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class LfyResource {

    private static final String CACHE_FOLDER = "cache";
    private static final String FILES_FOLDER = "files";
    private static final String TAG = "LfyResource";

    public static File getStorageRootPath() {
        return LfyMaster.getInstance().getExternalFilesDir();
    }

    /**
     * Creates the folder with its parents when it is not yet a directory, then returns it.
     */
    public static File getCacheRootPath() {
        File f = new File(getStorageRootPath(), CACHE_FOLDER);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        return f;
    }

    //files文件夹
    public static File getFilesRootPath() {
        File f = new File(getStorageRootPath(), FILES_FOLDER);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * Resolves to files/<appId>/<filename>, e.g. catalog.json for app 7 becomes
     * files/7/catalog.json; a null name yields null.
     */
    public static File getCatalogPathFor(String filename) {
        return filename == null ? null : new File(getFilesRootPath(), LfyMaster.getInstance().getAppId() +
                "/" + filename);
    }

    public static File getPinImageFolder(PinType pinType) {
        // e.g. PinType.HINT maps to files/<appId>/pins/hint.
        return getCatalogPathFor("pins" + "/" + pinType.name().toLowerCase());
    }

    //catalog.json
    public static JSONObject getCatalogDictionary() {
        // Returns null when catalog.json is missing, unreadable or not a JSON object.
        try {
            String str = org.apache.commons.io.FileUtils.readFileToString(getCatalogPathFor("catalog.json"), "UTF-8");
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    //voucher_tours文件
    public static File getVoucherToursFile() {
        // Unlike catalog files, these lists sit directly in the files root rather than under an
        // app-id subfolder.
        return new File(getFilesRootPath(), "voucher_tours");
    }

    //downloaded_tours文件
    public static File getDownloadedToursFile() {
        return new File(getFilesRootPath(), "downloaded_tours");
    }

    //map_markers文件夹
    public static File getMapResourceFor(String filename) {
        return new File(getFilesRootPath(), "map_markers" + "/" + filename);
    }

    //获取map_categories的json数据
    public static JSONArray getMarkerCategories() throws IOException, JSONException {
        return new JSONArray(org.apache.commons.io.FileUtils.readFileToString(getMapResourceFor("map_categories.json"), "UTF-8"));
    }

    //获取map_markers中plist数据
    public static PList getMapMarkerDict() throws IOException, SAXException {
        return PListUtils.getPListFromFile(getMapResourceFor("map_markers.plist"));
    }

    //id + audioUrl 组装audio文件路径
    public static File getGuideAudio(LfyCatalogItem catalogItem, LfyCatalogItem.LocaleResource localeResource) {
        // e.g. item 42 with audio URL intro.mp3 gives files/<appId>/audio_42_intro.mp3.
        return getCatalogPathFor("audio_" + catalogItem.getId() + "_" + localeResource.getAudioUrl());
    }

    //根据id&bundleVersion返回tour&game文件夹
    private static File getGuideFileDir(String guideId, String bundleVersion) {
        // e.g. guide t1 at bundle version 3 uses files/t1_3.
        return new File(getFilesRootPath(), guideId + "_" + bundleVersion);
    }

    //根据tour&game返回文件夹大小
    public static long getSizeOfGuide(String guideId, String bundleVersion) {
        // Returns the total size in bytes of the guide folder, or 0 when no such folder exists.
        File target = getGuideFileDir(guideId, bundleVersion);
        if (target.exists() && target.isDirectory()) {
            return org.apache.commons.io.FileUtils.sizeOfDirectory(target);
        }
        return 0;
    }

    //根据id&bundleVersion返回文件
    public static File getGuideFiles(String guideId, String bundleVersion, String filename) {
        return filename == null ? null : new File(getGuideFileDir(guideId, bundleVersion), filename);
    }

    public static String getIndoorRootFolder(String guideId, String bundleVersion) {
        // The trailing slash lets callers append relative file names directly to the returned
        // string.
        File f = getGuideFiles(guideId, bundleVersion, "");
        String str = f.getAbsolutePath();
        if (!str.endsWith("/")) {
            str = str + "/";
        }
        return str;
    }

    /**
     * Parses <guideId>_<bundleVersion>.plist inside the guide folder, e.g. files/t1_3/t1_3.plist,
     * and returns its root only when that is a dictionary; a missing file, parse error or other
     * root type gives null.
     */
    private static PListDict getGuidePList(String guideId, String bundleVersion) {

        PList dict = null;
        try {
            dict = PListUtils.getPListFromFile(getGuideFiles(guideId, bundleVersion, guideId + "_" + bundleVersion + ".plist"));
            if (dict != null && dict.getRootElement() instanceof PListDict) {
                return (PListDict) dict.getRootElement();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        return null;
    }

    //打开guide的plist获取数据源
    public static Tour getTour(String guideId, String bundleVersion) {
        // Yields null when the guide plist is unavailable.
        PListDict root = getGuidePList(guideId, bundleVersion);
        return root == null ? null : new Tour(guideId, root);
    }

    //打开guide的plist获取数据源
    public static Game getGame(String guideId, String bundleVersion, Team team) {
        PListDict root = getGuidePList(guideId, bundleVersion);
        return root == null ? null : new Game(root, team);
    }

    /**
     * Overload for several teams keyed by string, building the Game from the same root dictionary.
     */
    public static Game getGame(String guideId, String bundleVersion, Map<String, Team> teams) {
        PListDict root = getGuidePList(guideId, bundleVersion);
        return root == null ? null : new Game(root, false, teams);
    }

    public enum PinType {
        TOUR, GAME, DESTINATION, HINT, TREASURE
    }
}
