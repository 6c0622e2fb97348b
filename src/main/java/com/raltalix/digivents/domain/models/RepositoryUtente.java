package com.raltalix.digivents.domain.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A document of the user's personal repository (FileRepository/getFiles). Path is the file's
 * path inside the event's public folder, or an absolute URL.
 */
@DatabaseTable(tableName = "repository_utente")
public class RepositoryUtente extends DomainModel {

    @DatabaseField(columnName = "id_auto_inc", generatedId = true)
    private long idAutoInc;

    @DatabaseField(columnName = "id")
    private long Id;

    @DatabaseField(columnName = "id_evt_user")
    private long IdEvtUser;

    @DatabaseField(columnName = "label")
    private String Label;

    @DatabaseField(columnName = "path")
    private String Path;

    public String getLabel() {
        return Label;
    }

    /**
     * "docs/a.pdf" of event 7 gives "7/docs/a.pdf", which the PDF viewer puts under the public
     * path URL; an absolute URL is returned as it is.
     */
    public String getFullPath(long idEvento) {
        if (Path.toLowerCase().startsWith("http"))
            return Path;
        return idEvento + "/" + (Path.startsWith("/") ? Path.substring(1) : Path);
    }
}
