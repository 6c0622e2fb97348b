/*
 * Manages exchanged contact cards for the signed-in user. It filters loaded entries by user and
 * visibility, checks local database rows and inserts them without duplicates, and builds a contact
 * list. That list starts with users matched from the loaded card entries, adds bookmarked profiles
 * not already present, and sorts everything by name. The list is built on a background thread that
 * reports through the handler.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.repositories.EvtUserMinimalRepository;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScambioBigliettiService extends DomainService<ScambioBiglietti> {

    public ScambioBigliettiService(Context appCtx) {
        super(ScambioBiglietti.class, appCtx);
    }

    @Override
    protected Map<String, Object> getQueryParams() {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // Restricts entries to the current user and to those marked visible and visible in the
        // generic app, with both flags sent as the string "True".
        queryParams.put("IdEvtUser", this.getDigiventsContext().getApplicationData().ID_USER());
        queryParams.put("Visibile", "True");
        queryParams.put("VisibleInGenericApp", "True");
        return queryParams;
    }


    /**
     * restituisce true se un utente è stato già aggiunto agli amici ..
     */
    public boolean alreadyAddedInContactList(long idUtenteLetto) {
        // Any exception from the lookup is swallowed, so a database error reads the same as not
        // found: false.
        boolean result = false;
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("IdUtenteLetto", idUtenteLetto);

        try {
            ScambioBiglietti res = this.getDigiventsContext().getDbHelper().findFirst(ScambioBiglietti.class, findParams);
            result = res != null;
        } catch (Exception e) { }
        return result;
    }


    public void add(ScambioBiglietti item) throws Exception {

        // A row is inserted only when no stored row has both the same Id and the same
        // IdUtenteLetto; a match on both silently skips the insert. Lookup errors propagate to the
        // caller.
        DatabaseHelper dbHelper = this.getDigiventsContext().getDbHelper();
        // avoid duplications
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("Id", item.getId());
        findParams.put("IdUtenteLetto", item.getIdUtenteLetto());
        List<ScambioBiglietti> items = dbHelper.find(ScambioBiglietti.class, findParams);
        if (items.isEmpty()) {
            dbHelper.add(item);
        }
    }


    /**
     * Restituisce la lista di tutti gli utenti ..
     * 1. Lista precedente
     * 2. Gestione bookmarks
     */
    public void getEvtUserList(final TaskCompleteHandler<List<EvtUserMinimal>> handler) {

        (new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Card entries come from the base load and minimal user profiles from their
                    // own repository. Entries whose read user id has no profile are dropped, and a
                    // user appearing in several entries is added once per entry.
                    List<ScambioBiglietti> data = load();

                    List<EvtUserMinimal> users = (new EvtUserMinimalRepository(getDigiventsContext())).load();
                    List<EvtUserMinimal> result = new ArrayList<EvtUserMinimal>();

                    // match degli utenti precedenti
                    for (ScambioBiglietti mc : data) {
                        EvtUserMinimal u = null;
                        for (EvtUserMinimal usr : users) {
                            if (usr.getId() == mc.getIdUtenteLetto()) {
                                u = usr;
                                break;
                            }
                        }
                        if (u != null) {
                            result.add(u);
                        }
                    }

                    // gestione bookmarks
                    List<Map<String, Object>> bookmarks = IoUtils.readBookmarks(getDigiventsContext());
                    // Only bookmarks whose tipo is ViewProfile, compared case-insensitively,
                    // count. Their id must parse as a long; otherwise the exception ends the whole
                    // operation through notifyError.
                    for (Map<String, Object> bookmark : bookmarks) {
                        if (bookmark.containsKey("tipo") && bookmark.get("tipo").toString().equalsIgnoreCase("ViewProfile")) {
                            long id = Long.parseLong(bookmark.get("id").toString());

                            // check if already in result list
                            EvtUserMinimal user = null;
                            // A bookmarked user already in the result is not added again, and one
                            // with no profile in the repository is skipped.
                            for (EvtUserMinimal usr : result) {
                                if (usr.getId() == id) {
                                    user = usr;
                                    break;
                                }
                            }

                            if (user == null) {
                                // check in users list
                                for (EvtUserMinimal usr : users) {
                                    if (usr.getId() == id) {
                                        user = usr;
                                        break;
                                    }
                                }

                                if (user != null)
                                    result.add(user);
                            }

                        }
                    }

                    // Sorting on lowercased full names makes the order case-insensitive; for
                    // example, "anna" sorts before "Bruno".
                    Collections.sort(result, new Comparator<EvtUserMinimal>() {
                        @Override
                        public int compare(EvtUserMinimal left, EvtUserMinimal right) {
                            return left.getFullName().toLowerCase().compareTo(right.getFullName().toLowerCase());
                        }
                    });

                    // The handler gets notifySuccess or notifyError, then notifyComplete in every
                    // case, all on the background thread.
                    handler.notifySuccess(result);
                } catch (Exception e) {
                    handler.notifyError(e);
                } finally {
                    handler.notifyComplete();
                }
            }

        })).start();
    }
}
