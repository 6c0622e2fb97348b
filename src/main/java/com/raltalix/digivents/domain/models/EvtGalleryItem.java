/*
 * Stores one gallery image in table evt_gallery_items through ORMLite: an assigned id, the gallery
 * id, a cover flag, three image URLs by size and a title kept as a JSON array of per-language
 * entries.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "evt_gallery_items")
public class EvtGalleryItem extends DomainModel {

    @DatabaseField(columnName = "id", id = true)
    private long Id;

    @DatabaseField(columnName = "id_gallery")
    private long IdGallery;

    @DatabaseField(columnName = "title")
    private String Title;

    @DatabaseField(columnName = "is_cover")
    private boolean IsCover;

    @DatabaseField(columnName = "img_url_lg")
    private String ImgUrlLg;

    @DatabaseField(columnName = "img_url_md")
    private String ImgUrlMd;

    @DatabaseField(columnName = "img_url_sm")
    private String ImgUrlSm;

    public long getId() {
        return Id;
    }

    public long getIdGallery() {
        return IdGallery;
    }
    public boolean isCover() {
        return IsCover;
    }

    public String getImgUrlSm() {
        return ImgUrlSm;
    }

    public String getImgUrlMd() {
        return ImgUrlMd;
    }

    public String getImgUrlLg() {
        return ImgUrlLg;
    }

    /**
     * Same lookup as EvtGallery.getDescription: Title is parsed on each call, the first entry
     * whose Culture matches lingue ignoring case gives its Valore, and a null, empty or unmatched
     * title gives ""; e.g. [{"Culture":"EN","Valore":"Stage"}] with "en" gives "Stage".
     */
    public String getTitle(String lingue) {
        if (Title == null || Title.isEmpty())
            return "";

        Gson gson = new Gson();
        JsonArray array = gson.fromJson(Title, JsonArray.class);

        for (int i = 0; i < array.size(); i++) {
            String lang = array.get(i).getAsJsonObject().get("Culture").getAsString();
            if (lang.equalsIgnoreCase(lingue))
                return array.get(i).getAsJsonObject().get("Valore").getAsString();
        }

        return "";
    }
}
