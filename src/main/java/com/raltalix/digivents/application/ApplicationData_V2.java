/*
 * Holds the state of one event for the app process and answers lookups on it. Downloaded contents
 * are plain fields set by their setters and searched by the find methods, which return null or an
 * empty list when nothing is set or found. User data (id, user, password, groups, expiries, beacon
 * check-ins) go through load and save: a synchronized in-memory map in front of the user
 * preferences, read at most once per key. The full user is instead serialized to a file through
 * SerializationUtil once FILES_DIR is known.
 */
package com.raltalix.digivents.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.SerializationUtil;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.Beacon;
import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.FsEntry;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.MatchTableAppointment;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.fabi.dto.News;
import com.raltalix.digivents.fabi.dto.News2;
import com.raltalix.digivents.synchro.ContentDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of the event shared by the whole process: server addresses, logged-in user, downloaded
 * contents (functions, object types, objects, agenda, sessions, beacons) and searches on them.
 * The user's session data are saved in the preferences, so as to survive a restart of the
 * process.
 */
public class ApplicationData_V2 {

    // Server addresses: settings, a test run points them at the local server.
    public static String BASE_URL = "https://export.eventapp.example/";
    public static String WEB_API_URL = "https://webapi.eventapp.example/";
    public static String DIGIVENTS_API_URL = "https://cms.eventapp.example";
    public static String PUBLIC_PAHT_URL = "https://cms.eventapp.example/public/";
    public static String YT_DEVELOPER_KEY = "";

    public static final String PREFERENCE_NAME = "DigiventsPreferences";

    // Dates used when password expiry and user termination are not known: never reached.
    private static final long NEVER = 253402214400000L; // 9999-12-31

    /**
     * Preference keys for the user data; load and save also cache each value in memory under the
     * same key.
     */
    private static final String KEY_ID_USER = "AD_ID_USER";
    private static final String KEY_USER = "AD_USER";
    private static final String KEY_PASSWORD = "AD_PASSWORD";
    private static final String KEY_GROUPS = "AD_GROUPS";
    private static final String KEY_SCAD_PWD = "AD_USER_SCAD_PWD";
    private static final String KEY_CESS = "AD_USER_CESS";
    private static final String KEY_BEACON_LOGIN = "AD_BEACON_LOGIN";
    private static final String KEY_USER_FULL = "AD_USER_FULL";

    public String FILES_DIR;
    public String LINGUA;
    public String APP_FULL_VERSION;
    public boolean DEBUG = false;
    public boolean LOGGED = false;

    public List<News> NEWS;
    public List<News2> ULTIMISSIME;
    public List<News2> TUTTO_FABI;
    public List<News2> MYGENERATION;
    public List<News2> PLUS_MAGAZINE;

    /**
     * The application object, used for preferences, files and the device id. When it is null, load
     * returns empty strings and save only updates the in-memory map.
     */
    private final Digivents digivents;
    // values saved in the preferences, read only once
    private final Map<String, String> stored = new HashMap<String, String>();

    private long idEvento;
    private long idCliente;
    /**
     * Groups for the current session only; when set they take the place of the saved ones, and
     * GROUPS(groups, true) clears them.
     */
    private String groupsSession;
    private EvtUser userFull;
    /**
     * Set once a file read has been tried, so a missing or unreadable file is not read again.
     */
    private boolean userFullLoaded;
    private boolean beacon;

    private Evento evento;
    private List<Evento> eventi;
    private Map<CacheControl.Sezione, Date> cacheControl;
    private List<Map<String, Object>> oggetti;
    private List<Funzione> funzioni;
    private List<TipoOggetto> gruppi;
    private List<FsEntry> repository;
    private List<Appuntamento> agende;
    private List<SessioneCheckin> sessioniCheckin;
    private List<Beacon> beacons;
    private List<MyAgendaView> myAgendaView;
    private List<MatchTableAppointment> appointmentsTable;

    public ApplicationData_V2(Digivents digivents) {
        this.digivents = digivents;
        // DEBUG follows the app's debuggable flag.
        DEBUG = (digivents.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // ------------------------------------------------------------------------------------------
    // Event and customer
    // ------------------------------------------------------------------------------------------

    public long ID_EVENTO() {
        return idEvento;
    }

    public void ID_EVENTO(long id) {
        idEvento = id;
    }

    /**
     * Like ID_EVENTO(long), but also saves the event in the preferences read at the next start.
     */
    public void ID_EVENTO(Context ctx, long id) {
        idEvento = id;
        Preferences.instance(ctx).eventId(id);
    }

    public long ID_CLIENTE() {
        return idCliente;
    }

    public void ID_CLIENTE(long id) {
        idCliente = id;
    }

    public Evento evento() {
        return evento;
    }

    public void setEvento(Evento evento) {
        this.evento = evento;
    }

    public List<Evento> getEventi(Context ctx) {
        // Read lazily on the first call. A failed read leaves an empty list in place, so later
        // calls do not retry until setEventi replaces it.
        if (eventi == null) {
            try {
                eventi = ContentDownloader.readEventi(ctx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (eventi == null)
            eventi = new ArrayList<Evento>();
        return eventi;
    }

    public void setEventi(List<Evento> eventi) {
        this.eventi = eventi;
    }

    public String DEVICE_ID() {
        return Utility.getDeviceId(digivents);
    }

    // ------------------------------------------------------------------------------------------
    // Logged-in user
    // ------------------------------------------------------------------------------------------

    public long ID_USER() {
        // An empty value means no stored user; both empty and unparsable values give 0, which
        // SigninActivity.proceed treats as no user.
        String v = load(KEY_ID_USER);
        if (v.isEmpty())
            return 0;
        try {
            return Long.parseLong(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void ID_USER(Long id) {
        // null is cached as an empty string, so within this process ID_USER then reads 0.
        save(KEY_ID_USER, id == null ? null : String.valueOf(id));
    }

    public String USER() {
        return load(KEY_USER);
    }

    public void USER(String user) {
        save(KEY_USER, user);
    }

    public String PASSWORD() {
        return load(KEY_PASSWORD);
    }

    public void PASSWORD(String password) {
        save(KEY_PASSWORD, password);
    }

    /**
     * The groups of the current session take precedence over those remembered from one start to
     * the next. Null when the user has no groups (not logged in).
     */
    public String GROUPS() {
        if (groupsSession != null)
            return groupsSession;
        String v = load(KEY_GROUPS);
        return v.isEmpty() ? null : v;
    }

    /**
     * remember true: the groups are saved in the preferences; false: they hold for the session only.
     */
    public void GROUPS(String groups, boolean remember) {
        if (remember) {
            // Saving clears the session value, so the saved groups are visible at once.
            save(KEY_GROUPS, groups);
            groupsSession = null;
        } else {
            // Session groups leave the saved ones untouched; those return after a restart or after
            // GROUPS(groups, true).
            groupsSession = groups;
        }
    }

    public Date USER_SCAD_PWD() {
        // An unknown or unreadable expiry comes back as the NEVER date, so an 'already expired'
        // check is false by default.
        return loadDate(KEY_SCAD_PWD);
    }

    public void USER_SCAD_PWD(Date date) {
        save(KEY_SCAD_PWD, date == null ? null : String.valueOf(date.getTime()));
    }

    public Date USER_CESS() {
        return loadDate(KEY_CESS);
    }

    public void USER_CESS(Date date) {
        save(KEY_CESS, date == null ? null : String.valueOf(date.getTime()));
    }

    public synchronized EvtUser USER_FULL() {
        // The file is read only once FILES_DIR is known (Digivents.onCreate).
        if (!userFullLoaded && digivents != null && FILES_DIR != null) {
            // Set before reading, so a failure below is not retried; synchronized keeps two
            // threads from reading the file twice.
            userFullLoaded = true;
            try {
                Object o = SerializationUtil.instance(digivents).load(digivents, KEY_USER_FULL);
                if (o instanceof EvtUser)
                    userFull = (EvtUser) o;
            } catch (Throwable e) {
                // Any failure leaves userFull null.
                userFull = null;
            }
        }
        return userFull;
    }

    public synchronized void USER_FULL(EvtUser user) {
        userFull = user;
        // Marked as loaded even when nothing is written, so a later getter does not replace this
        // value with the file's content.
        userFullLoaded = true;
        // Before FILES_DIR is set, the value lives only in memory.
        if (digivents == null || FILES_DIR == null)
            return;
        try {
            // null deletes the saved file, so a cleared user stays cleared after a restart.
            if (user == null)
                SerializationUtil.instance(digivents).delete(digivents, KEY_USER_FULL);
            else
                SerializationUtil.instance(digivents).save(digivents, KEY_USER_FULL, user);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Cache
    // ------------------------------------------------------------------------------------------

    public Map<CacheControl.Sezione, Date> getCacheControl() {
        return cacheControl;
    }

    /**
     * Stores a copy, so later changes to the caller's map are not seen here; null clears the cache
     * control.
     */
    public void setCacheControl(Map<CacheControl.Sezione, Date> cacheControl) {
        // The map must stay modifiable: CacheControlService writes the updates into it.
        // ContentDownloader's threads update it in parallel.
        this.cacheControl = cacheControl == null ? null
                : Collections.synchronizedMap(new HashMap<CacheControl.Sezione, Date>(cacheControl));
    }

    // ------------------------------------------------------------------------------------------
    // Contents
    // ------------------------------------------------------------------------------------------

    public List<Map<String, Object>> getOggetti() {
        return oggetti;
    }

    public void setOggetti(List<Map<String, Object>> oggetti) {
        this.oggetti = oggetti;
    }

    public List<Funzione> getFunzioni() {
        return funzioni;
    }

    public void setFunzioni(List<Funzione> funzioni) {
        this.funzioni = funzioni;
    }

    public List<TipoOggetto> getGruppi() {
        return gruppi;
    }

    public void setGruppi(List<TipoOggetto> gruppi) {
        this.gruppi = gruppi;
    }

    public List<FsEntry> getRepository() {
        return repository;
    }

    public void setRepository(List<FsEntry> repository) {
        this.repository = repository;
    }

    public void setAgende(List<Appuntamento> agende) {
        this.agende = agende;
    }

    public List<SessioneCheckin> getSessioniCheckin() {
        // When none are set, a new empty list is returned on each call and not kept, so adding to
        // it stores nothing.
        if (sessioniCheckin == null)
            return new ArrayList<SessioneCheckin>();
        return sessioniCheckin;
    }

    public void setSessioniCheckin(List<SessioneCheckin> sessioniCheckin) {
        this.sessioniCheckin = sessioniCheckin;
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }

    public void setBeacons(List<Beacon> beacons) {
        this.beacons = beacons;
    }

    public List<MyAgendaView> getMyAgendaView() {
        // Unlike getSessioniCheckin, the empty list is kept, so addSessionToMyAgenda can add to
        // it.
        if (myAgendaView == null)
            myAgendaView = new ArrayList<MyAgendaView>();
        return myAgendaView;
    }

    public void setMyAgendaView(List<MyAgendaView> myAgendaView) {
        this.myAgendaView = myAgendaView;
    }

    public void setAppointmentsTable(List<MatchTableAppointment> appointmentsTable) {
        this.appointmentsTable = appointmentsTable;
    }

    // ------------------------------------------------------------------------------------------
    // Functions
    // ------------------------------------------------------------------------------------------

    public List<Funzione> findFunzioniHome() {
        // The filtered copy keeps the order of funzioni; with no functions the result is empty,
        // never null.
        List<Funzione> res = new ArrayList<Funzione>();
        if (funzioni != null) {
            for (Funzione f : funzioni) {
                if (f.isShowInHome())
                    res.add(f);
            }
        }
        return res;
    }

    public List<Funzione> findFunzioniSideMenu() {
        List<Funzione> res = new ArrayList<Funzione>();
        if (funzioni != null) {
            for (Funzione f : funzioni) {
                if (f.isShowInSideMenu())
                    res.add(f);
            }
        }
        return res;
    }

    public Funzione findFunzione(long id) {
        if (funzioni != null) {
            for (Funzione f : funzioni) {
                // When ids repeat, the first match wins.
                if (f.getId() == id)
                    return f;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Object types and objects
    // ------------------------------------------------------------------------------------------

    /**
     * Searches the groups first, then the object types linked to the functions. Compares the
     * object type's id and, when it is missing, the record's id.
     */
    public TipoOggetto findTipoOggetto(long id) {
        // Groups come first, then each function's types in function order; this order decides
        // between matches of the same kind.
        List<TipoOggetto> all = new ArrayList<TipoOggetto>();
        if (gruppi != null)
            all.addAll(gruppi);
        if (funzioni != null) {
            for (Funzione f : funzioni) {
                if (f.getTipiOggetto() != null)
                    all.addAll(f.getTipiOggetto());
            }
        }
        // The idTipoOggetto pass covers the whole list before any id is compared, so a type-id
        // match anywhere beats an id match earlier in the list. Example: for id 12, an entry in
        // gruppi with id 12 loses to a later entry with idTipoOggetto 12.
        for (TipoOggetto to : all) {
            if (to != null && to.getIdTipoOggetto() == id)
                return to;
        }
        for (TipoOggetto to : all) {
            if (to != null && to.getId() == id)
                return to;
        }
        return null;
    }

    public TipoOggetto findToHelpDesk() {
        if (gruppi != null) {
            for (TipoOggetto to : gruppi) {
                // Matched on the tag ignoring case; the first such group is returned.
                if ("HELP_DESK".equalsIgnoreCase(to.getTag()))
                    return to;
            }
        }
        return null;
    }

    public boolean existsModuloSocial() {
        if (gruppi != null) {
            for (TipoOggetto to : gruppi) {
                if ("SOCIAL".equalsIgnoreCase(to.getTipoBaseTipoOggetto()))
                    return true;
            }
        }
        return false;
    }

    public Map<String, Object> findOggetto(long id) {
        if (oggetti != null) {
            for (Map<String, Object> o : oggetti) {
                // toLong accepts numbers or numeric strings from the map. A missing or unparsable
                // 'Id' gives Long.MIN_VALUE, which matches no id except Long.MIN_VALUE itself.
                if (toLong(o.get("Id")) == id)
                    return o;
            }
        }
        return null;
    }

    /**
     * Objects of the given type; never null.
     */
    public List<Map<String, Object>> findOggetto(TipoOggetto tipoOggetto) {
        List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
        if (oggetti != null && tipoOggetto != null) {
            // A type without idTipoOggetto (0 or less) is matched by its record id. Example:
            // idTipoOggetto 0 and id 7 select objects whose 'IdTipoOggetto' is the number 7, the
            // number 7.0 or the string "7".
            long idTo = tipoOggetto.getIdTipoOggetto() > 0 ? tipoOggetto.getIdTipoOggetto() : tipoOggetto.getId();
            for (Map<String, Object> o : oggetti) {
                if (toLong(o.get("IdTipoOggetto")) == idTo)
                    res.add(o);
            }
        }
        return res;
    }

    public List<FsEntry> findFsEntry(String fileName) {
        List<FsEntry> res = new ArrayList<FsEntry>();
        // A null fileName or no repository gives an empty list.
        if (repository != null && fileName != null)
            findFsEntry(repository, fileName, res);
        return res;
    }

    private void findFsEntry(List<FsEntry> entries, String fileName, List<FsEntry> res) {
        for (FsEntry fs : entries) {
            String path = fs.getPathFisico();
            // Matches when pathFisico equals fileName, ends with '/' plus fileName, or is a suffix
            // of fileName, or when pathCompleto is a suffix of fileName, all ignoring case.
            // Example: pathFisico 'docs/a.pdf' matches fileName 'A.pdf'.
            if (path != null && !path.isEmpty() && (path.equalsIgnoreCase(fileName) || path.toLowerCase().endsWith("/" + fileName.toLowerCase())
                    || fileName.toLowerCase().endsWith(path.toLowerCase()))
                    || fs.getPathCompleto() != null && !fs.getPathCompleto().isEmpty() && fileName.toLowerCase().endsWith(fs.getPathCompleto().toLowerCase()))
                res.add(fs);
            // Children are searched after their parent is checked, so every match in the tree is
            // collected, depth first.
            if (fs.getEntries() != null)
                findFsEntry(fs.getEntries(), fileName, res);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Agenda
    // ------------------------------------------------------------------------------------------

    public Appuntamento findAppuntamentoInAgenda(long id) {
        if (agende != null) {
            for (Appuntamento a : agende) {
                if (a.getId() == id)
                    return a;
            }
        }
        return null;
    }

    public List<Appuntamento> findAgenda(long idTipoOggetto) {
        List<Appuntamento> res = new ArrayList<Appuntamento>();
        if (agende != null) {
            for (Appuntamento a : agende) {
                if (a.getIdTipoOggetto() == idTipoOggetto)
                    res.add(a);
            }
        }
        // Only the new list is sorted; agende keeps its own order.
        sortByData(res);
        return res;
    }

    /**
     * With idTipoOggetto <= 0 returns all the event's appointments.
     */
    public List<Appuntamento> findAllAppuntamenti(long idTipoOggetto) {
        if (idTipoOggetto > 0)
            return findAgenda(idTipoOggetto);
        // A copy, so sorting it or changing it does not touch agende.
        List<Appuntamento> res = new ArrayList<Appuntamento>();
        if (agende != null)
            res.addAll(agende);
        sortByData(res);
        return res;
    }

    /**
     * Appointments that have the object (for example the speaker) among their linked ones.
     */
    public List<Appuntamento> findAppuntamentiRelatore(long idOggetto) {
        List<Appuntamento> res = new ArrayList<Appuntamento>();
        if (agende != null) {
            for (Appuntamento a : agende) {
                // The count must be positive, and the id list must also be present.
                if (a.getNumeroOggettiAssociati() <= 0 || a.getIdOggettiAssociati() == null)
                    continue;
                for (String id : a.getIdOggettiAssociati().split(",")) {
                    // Ids are compared as trimmed text, so '12, 7' matches object 7 but '07' would
                    // not.
                    if (id.trim().equals(String.valueOf(idOggetto))) {
                        res.add(a);
                        // break adds the appointment once, even when the id is listed twice.
                        break;
                    }
                }
            }
        }
        sortByData(res);
        return res;
    }

    private static void sortByData(List<Appuntamento> list) {
        Collections.sort(list, new Comparator<Appuntamento>() {
            @Override
            public int compare(Appuntamento a1, Appuntamento a2) {
                // Appointments without a date sort before dated ones, and two without a date count
                // as equal; dated ones go in ascending order.
                if (a1.getDataOra() == null || a2.getDataOra() == null)
                    return a1.getDataOra() == null ? (a2.getDataOra() == null ? 0 : -1) : 1;
                return a1.getDataOra().compareTo(a2.getDataOra());
            }
        });
    }

    public MatchTableAppointment findAppointmentMatchTable(long id) {
        if (appointmentsTable != null) {
            for (MatchTableAppointment m : appointmentsTable) {
                if (m.getId() == id)
                    return m;
            }
        }
        return null;
    }

    public MyAgendaView findSessionInMyAgenda(long idAppuntamento) {
        for (MyAgendaView m : getMyAgendaView()) {
            // Only agenda-type entries count; other types with the same idObject are ignored.
            if (m.getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA && m.getIdObject() == idAppuntamento)
                return m;
        }
        return null;
    }

    public MyAgendaView addSessionToMyAgenda(Appuntamento appuntamento) {
        if (appuntamento == null)
            return null;
        MyAgendaView m = new MyAgendaView();
        m.setIdObject(appuntamento.getId());
        // Linked to the stored user, or to 0 when none is stored.
        m.setIdUtente(ID_USER());
        m.setTypeMyAgenda(MyAgendaView.TYPE_AGENDA);
        m.setNote("");
        if (appuntamento.getDataOra() != null)
            m.setStartDate(appuntamento.getDataOra().getTime());
        if (appuntamento.getDataOraFine() != null)
            m.setEndDate(appuntamento.getDataOraFine().getTime());
        // Added in memory only, with no check for an existing entry for the same appointment.
        getMyAgendaView().add(m);
        return m;
    }

    public boolean removeSessionFromMyAgenda(long idAppuntamento) {
        MyAgendaView m = findSessionInMyAgenda(idAppuntamento);
        if (m == null)
            return false;
        // Removes the first matching entry found.
        return getMyAgendaView().remove(m);
    }

    // ------------------------------------------------------------------------------------------
    // Check-in and beacons
    // ------------------------------------------------------------------------------------------

    public SessioneCheckin findSessioneCheckin(long id) {
        for (SessioneCheckin s : getSessioniCheckin()) {
            if (s.getId() == id)
                return s;
        }
        return null;
    }

    /**
     * Beacon check-in sessions valid now (beacon uuid present and today's date within the
     * validity period, when given).
     */
    public List<SessioneCheckin> getSessioniAttiveCheckinBeacon() {
        List<SessioneCheckin> res = new ArrayList<SessioneCheckin>();
        Date now = new Date();
        for (SessioneCheckin s : getSessioniCheckin()) {
            // Sessions without a beacon uuid are skipped.
            if (s.getBeaconsUuid() == null || s.getBeaconsUuid().trim().isEmpty())
                continue;
            // The bounds are inclusive, because before and after are strict: a session is still
            // active at exactly ValidoDal or ValidoAl. A missing bound is open.
            if (s.getSessione_ValidoDal() != null && now.before(s.getSessione_ValidoDal()))
                continue;
            if (s.getSessione_ValidoAl() != null && now.after(s.getSessione_ValidoAl()))
                continue;
            res.add(s);
        }
        return res;
    }

    public Beacon findBeacon(String uuid, int major, int minor) {
        if (beacons != null && uuid != null) {
            for (Beacon b : beacons) {
                // The uuid is compared ignoring case; major and minor must match exactly.
                if (uuid.equalsIgnoreCase(b.getUuid()) && b.getMajor() == major && b.getMinor() == minor)
                    return b;
            }
        }
        return null;
    }

    /**
     * Marks that the event has beacon check-in sessions.
     */
    public void BEACON(boolean value) {
        beacon = value;
    }

    public void BEACONLOGIN(long idSessione) {
        // The set drops duplicates and keeps order. Example: with '5,9' saved, BEACONLOGIN(5)
        // keeps '5,9' and BEACONLOGIN(12) saves '5,9,12'.
        Set<String> ids = beaconLogins();
        ids.add(String.valueOf(idSessione));
        saveBeaconLogins(ids);
    }

    public void BEACONLOGOUT() {
        // Clears the check-ins of every session at once.
        save(KEY_BEACON_LOGIN, null);
    }

    public boolean isBeaconLogged(long idSessione) {
        return beaconLogins().contains(String.valueOf(idSessione));
    }

    /**
     * Check-ins done (BEACONLOGIN) on sessions that require the user's photo.
     */
    public int countCheckInPerformedWithPhoto() {
        int count = 0;
        for (String id : beaconLogins()) {
            try {
                // Entries that are not numbers, or whose sessions are not in sessioniCheckin, are
                // not counted.
                SessioneCheckin s = findSessioneCheckin(Long.parseLong(id));
                if (s != null && s.isBeaconsRequiredUserPhoto())
                    count++;
            } catch (NumberFormatException e) {
            }
        }
        return count;
    }

    private Set<String> beaconLogins() {
        Set<String> ids = new LinkedHashSet<String>();
        // Nothing saved loads as '' and splits into one empty token, which is skipped, giving an
        // empty set.
        for (String id : load(KEY_BEACON_LOGIN).split(",")) {
            if (!id.trim().isEmpty())
                ids.add(id.trim());
        }
        return ids;
    }

    private void saveBeaconLogins(Set<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(id);
        }
        save(KEY_BEACON_LOGIN, sb.toString());
    }

    // ------------------------------------------------------------------------------------------
    // Support
    // ------------------------------------------------------------------------------------------

    private synchronized String load(String key) {
        // The preference is read only on a cache miss; after that this process keeps using the map
        // value even if the preference changes elsewhere.
        String v = stored.get(key);
        if (v == null) {
            v = digivents == null ? "" : Utility.loadUserPreference(digivents, key);
            // A missing preference is cached as '' so that it is not read again.
            if (v == null)
                v = "";
            stored.put(key, v);
        }
        return v;
    }

    private synchronized void save(String key, String value) {
        // The map gets '' for null, matching how load caches a missing value; the preference call
        // gets the raw value.
        stored.put(key, value == null ? "" : value);
        if (digivents != null)
            Utility.saveUserPreference(digivents, key, value);
    }

    private Date loadDate(String key) {
        String v = load(key);
        if (!v.isEmpty()) {
            try {
                return new Date(Long.parseLong(v));
            } catch (NumberFormatException e) {
            }
        }
        // Both empty and unparsable values fall back to NEVER.
        return new Date(NEVER);
    }

    private static long toLong(Object value) {
        // Long.MIN_VALUE marks a missing or unreadable id for the find methods.
        if (value == null)
            return Long.MIN_VALUE;
        if (value instanceof Number)
            return ((Number) value).longValue();
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }
}
