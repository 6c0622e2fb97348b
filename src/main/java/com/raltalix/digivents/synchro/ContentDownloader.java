/*
 * Downloads an event's data as XML from the server's export endpoint, parses it with SAX handlers
 * into model lists or field maps, and stores the results in the application data and config
 * constants. Most section readers ask CacheControlService whether the cached copy is still valid,
 * read through the IoUtils cache or from the network to match, then record the refresh with
 * aggiornaCache. downloadAll runs a full refresh: an optional login, the cache table, parameters
 * and event, then objects on the calling thread, then the other sections on worker threads it
 * waits for. Objects must load before agendas, functions and groups, and agendas before the
 * personal agenda view.
 */
package com.raltalix.digivents.synchro;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.XmlParseUtil;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.Beacon;
import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.FsEntry;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.MatchTableAppointment;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.Oggetto;
import com.raltalix.digivents.domain.models.ParametroEvento;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.CacheControlService;
import com.raltalix.digivents.domain.services.EvtUserExtraService;
import com.raltalix.digivents.domain.services.EvtUserProfileService;
import com.raltalix.digivents.domain.services.EvtUserService;
import com.raltalix.digivents.domain.services.ParametriEvtUserService;
import com.raltalix.digivents.fabi.dto.News;
import com.raltalix.digivents.fabi.dto.News2;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ContentDownloader {

    /**
     * Builds a map from each cache section to the time the server last updated it. With no network
     * connection the local flag is forced to true so the cached copy is read; with a connection
     * the caller's flag decides. The table is always requested with Lingua=IT, whatever the app
     * language. A null table yields an empty map, never null.
     */
    public static Map<CacheControl.Sezione,Date> readCache(Context ctx, boolean local, long event) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + event + "&Tipo=CacheControl&Lingua=IT";
        List<Map<String, Object>> table = readMapData(ctx, url, !IoUtils.isNetworkConnected(getDigiventsContext(ctx))? true:local);
        HashMap<CacheControl.Sezione, Date> map = new HashMap<CacheControl.Sezione, Date>();
        if (table!=null){
            for (Map<String, Object> row : table) {
                String sezione = (String) row.get("Sezione");
                Date ultAgg = (Date) row.get("UltimoAggiornamento");
                try {
                    // Enum.valueOf throws for a section name the enum does not declare, or for a
                    // null name. The catch prints it and skips only that row, so one unknown
                    // section does not drop the others. If two rows name the same section, the
                    // later row's date wins.
                    map.put(CacheControl.Sezione.valueOf(CacheControl.Sezione.class, sezione), ultAgg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * Every helper here reaches the shared application data, config constants and domain services
     * through this cast. It throws ClassCastException if the application object is not a
     * Digivents.
     */
    public static Digivents getDigiventsContext(Context ctx) {
        return ((Digivents) ctx.getApplicationContext());
    }

    /**
     * Runs a full refresh and blocks until every worker thread has ended. An exception in the
     * sequential part is printed and ends the refresh early, before any worker starts. An
     * exception inside a worker is swallowed there, so that section keeps whatever value it held
     * before. The singleThread argument does not change the path taken below.
     */
    public static void downloadAll(final Context ctx, boolean singleThread, boolean all) {
        try {
            EvtUser evtUser = getDigiventsContext(ctx).getApplicationData().USER_FULL();
            if (evtUser != null) {
                String user = evtUser.getUser();
                String pass = evtUser.getPass();
                // The login refresh runs only for a stored user other than the literal placeholder
                // name and with a non-empty password. Its failure is ignored, so the download
                // still goes on with the user data already stored.
                if (!user.equalsIgnoreCase("unkwnown") && pass.length() > 0) {
                    EvtUserService evtUserService = getDigiventsContext(ctx).getDomainService(EvtUserService.class);
                    try {
                        evtUserService.login(user, pass, Utility.getDeviceId(getDigiventsContext(ctx)), true);
                    } catch (Exception e) {
                    }
                }
            }
            // The cache-control table is read once and then reused while it stays set. It is
            // requested with local set to true, so the cached copy is used when it parses, with
            // readMapData falling back to the network when it does not.
            if (getDigiventsContext(ctx).getApplicationData().getCacheControl() == null) {
                getDigiventsContext(ctx).getApplicationData().setCacheControl(readCache(getDigiventsContext(ctx), true, getDigiventsContext(ctx).getApplicationData().ID_EVENTO()));
            }
            // With all set, parameters and the event record are refreshed first, on this thread,
            // so the workers start with the event's config constants already in place;
            // readRepository, for one, reads evento().getLanguages() while it runs.
            if (all) {
                ContentDownloader.readParametriEvento(ctx);
                getDigiventsContext(ctx).getApplicationData().setEvento(ContentDownloader.readEvento(ctx));
            }
            // Objects load here, before any worker starts, because readAgende, readFunzioni and
            // readGruppi look objects up through findOggetto while they run on the worker threads.
            getDigiventsContext(ctx).getApplicationData().setOggetti(ContentDownloader.readOggetti(ctx));
            // Nine workers by default; event id 679 gets a tenth slot for the news-feed worker
            // built below. threadSet.length drives both the start loop and the wait loop, so every
            // slot in the array must be filled before starting.
            int threadCount = 9;
            if (getDigiventsContext(ctx).getApplicationData().ID_EVENTO()==679)
                threadCount = 10;
            // Declared final so the anonymous Runnable of the agenda-view worker can refer to the
            // array and join the agenda thread.
            final Thread threadSet[] = new Thread[threadCount];
            // Each worker reads one section and publishes it through its setter only on success;
            // an exception leaves the previous value in the application data.
            threadSet[0] = new Thread(new Runnable() {
                public void run() {
                    try {
                        getDigiventsContext(ctx).getApplicationData().setFunzioni(ContentDownloader.readFunzioni(ctx));
                    } catch (Exception e) {
                    }
                }
            });
            threadSet[0].setName("funzioni");
            threadSet[1] = new Thread(new Runnable() {
                public void run() {
                    try {
                        getDigiventsContext(ctx).getApplicationData().setGruppi(ContentDownloader.readGruppi(ctx));
                    } catch (Exception e) {
                    }
                }
            });
            threadSet[1].setName("Gruppi");
            threadSet[2] = new Thread(new Runnable() {
                public void run() {
                    try {
                        // readRepository reads the event's language list through evento(), so it
                        // relies on the event having been loaded, either in this run with all set
                        // or earlier.
                        getDigiventsContext(ctx).getApplicationData().setRepository(ContentDownloader.readRepository(ctx));
                    } catch (Exception e) {
                    }
                }
            });
            threadSet[2].setName("repository");
            threadSet[3] = new Thread(new Runnable() {
                public void run() {
                    try {
                        getDigiventsContext(ctx).getApplicationData().setAgende(ContentDownloader.readAgende(ctx));
                    } catch (Exception e) {
                    }
                }
            });
            threadSet[3].setName("agende");
            threadSet[4] = new Thread(new Runnable() {
                public void run() {
                    try {
                        // readSessioniCheckin may also switch beacon support on in the application
                        // data as a side effect.
                        getDigiventsContext(ctx).getApplicationData().setSessioniCheckin(ContentDownloader.readSessioniCheckin(ctx));
                    } catch (Exception e) {
                    }
                }
            });
            threadSet[4].setName("sessioni_checkin");
            threadSet[5] = new Thread(new Runnable() {
                public void run() {
                    try {
                        getDigiventsContext(ctx).getApplicationData().setBeacons(ContentDownloader.readBeacons(ctx));
                    } catch (Exception e) {
                    }
                }
            });
            threadSet[5].setName("beacons");
            threadSet[6] = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The personal agenda view is filtered against the loaded agenda, so this
                        // worker waits for the agenda thread to end before reading. If that thread
                        // failed, the join still returns and the filter sees the agenda held from
                        // before.
                        threadSet[3].join();
                        getDigiventsContext(ctx).getApplicationData().setMyAgendaView(ContentDownloader.readMyAgendaView(ctx));
                    } catch (Exception e) {
                    }
                }
            });
            threadSet[6].setName("my_agenda_view");
            threadSet[7] = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The three user-data services load in sequence in a single worker; an
                        // exception in one skips the ones after it, and it is printed rather than
                        // swallowed.
                        ParametriEvtUserService parametriEvtUserService = getDigiventsContext(ctx).getDomainService(ParametriEvtUserService.class);
                        parametriEvtUserService.load();
                        EvtUserProfileService evtUserProfileService = getDigiventsContext(ctx).getDomainService(EvtUserProfileService.class);
                        evtUserProfileService.load();
                        EvtUserExtraService evtUserExtraService = getDigiventsContext(ctx).getDomainService(EvtUserExtraService.class);
                        evtUserExtraService.load();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            threadSet[7].setName("evt_user_profile");
            threadSet[8] = new Thread(new Runnable() {
                public void run() {
                    try {
                        // readAppointmentsTable returns null when no user is logged in, and that
                        // null is stored as the table.
                        getDigiventsContext(ctx).getApplicationData().setAppointmentsTable(ContentDownloader.readAppointmentsTable(ctx));
                    } catch (Exception e) {
                    }
                }
            });
            threadSet[8].setName("match_table_appointments");

            if (getDigiventsContext(ctx).getApplicationData().ID_EVENTO()==679)
            {
                // Worker that fills five news lists. Each feed is fetched only when its list is
                // null or empty, so a list already holding items is not refreshed here. Each feed
                // reads from the cache when there is no network connection and from the network
                // otherwise.
                threadSet[9] = new Thread(new Runnable() {
                    public void run() {
                        List<News> news = null;
                        List<News2> ultimissime = null;
                        List<News2> tuttoFabi = null;
                        List<News2> myGeneration = null;
                        List<News2> plusMagazine = null;
                        if (getDigiventsContext(ctx).getApplicationData().NEWS == null || getDigiventsContext(ctx).getApplicationData().NEWS.isEmpty()) {
                            try {
                                String url = com.raltalix.digivents.fabi.services.ServiceFactory.FEED_URL + "datafeedslidehome.aspx";
                                com.raltalix.digivents.fabi.synchro.ObjectContentHandler handler = new com.raltalix.digivents.fabi.synchro.ObjectContentHandler(getDigiventsContext(ctx), News.class);
                                news = (List<News>) ContentDownloader.readObjectData(ctx, handler, url, !IoUtils.isNetworkConnected(ctx));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (getDigiventsContext(ctx).getApplicationData().ULTIMISSIME == null || getDigiventsContext(ctx).getApplicationData().ULTIMISSIME.isEmpty()) {
                            try {
                                String url = com.raltalix.digivents.fabi.services.ServiceFactory.FEED_URL + "datafeedultimissime.aspx";
                                com.raltalix.digivents.fabi.synchro.ObjectContentHandler handler = new com.raltalix.digivents.fabi.synchro.ObjectContentHandler(getDigiventsContext(ctx), News2.class);
                                ultimissime = (List<News2>) ContentDownloader.readObjectData(ctx, handler, url, !IoUtils.isNetworkConnected(ctx));
                                // Sorted newest first, since the comparator compares the
                                // right-hand date to the left-hand one. A pair whose date access
                                // throws, such as a null date, compares as equal and keeps its
                                // relative order, because Collections.sort is stable. A null list
                                // from the handler makes the sort throw, which the catch below
                                // prints.
                                Collections.sort(ultimissime, new Comparator<News2>() {

                                    @Override
                                    public int compare(News2 lhs, News2 rhs) {
                                        int i = 0;
                                        try {
                                            i = rhs.getData().compareTo(lhs.getData());
                                        } catch (Exception e) {
                                        }
                                        return i;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (getDigiventsContext(ctx).getApplicationData().TUTTO_FABI == null || getDigiventsContext(ctx).getApplicationData().TUTTO_FABI.isEmpty()) {
                            try {
                                String url = com.raltalix.digivents.fabi.services.ServiceFactory.FEED_URL + "datafeedtutto.aspx";
                                com.raltalix.digivents.fabi.synchro.ObjectContentHandler handler = new com.raltalix.digivents.fabi.synchro.ObjectContentHandler(getDigiventsContext(ctx), News2.class);
                                tuttoFabi = (List<News2>) ContentDownloader.readObjectData(ctx, handler, url, !IoUtils.isNetworkConnected(ctx));
                                // Every item in this feed gets the same fixed logo URL before
                                // sorting, replacing whatever logo the feed supplied.
                                for (News2 n : tuttoFabi)
                                    n.setLogo("http://cms.events-cms.example/public/tutto-logo.png");
                                // Same newest-first order and null-date handling as the list
                                // above.
                                Collections.sort(tuttoFabi, new Comparator<News2>() {

                                    @Override
                                    public int compare(News2 lhs, News2 rhs) {
                                        int i = 0;
                                        try {
                                            i = rhs.getData().compareTo(lhs.getData());
                                        } catch (Exception e) {
                                        }
                                        return i;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (getDigiventsContext(ctx).getApplicationData().MYGENERATION == null || getDigiventsContext(ctx).getApplicationData().MYGENERATION.isEmpty()) {
                            try {
                                String url = com.raltalix.digivents.fabi.services.ServiceFactory.FEED_URL + "datafeedmygeneration.aspx";
                                com.raltalix.digivents.fabi.synchro.ObjectContentHandler handler = new com.raltalix.digivents.fabi.synchro.ObjectContentHandler(getDigiventsContext(ctx), News2.class);
                                myGeneration = (List<News2>) ContentDownloader.readObjectData(ctx, handler, url, !IoUtils.isNetworkConnected(ctx));
                                Collections.sort(myGeneration, new Comparator<News2>() {

                                    @Override
                                    public int compare(News2 lhs, News2 rhs) {
                                        int i = 0;
                                        try {
                                            i = rhs.getData().compareTo(lhs.getData());
                                        } catch (Exception e) {
                                        }
                                        return i;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (getDigiventsContext(ctx).getApplicationData().PLUS_MAGAZINE == null || getDigiventsContext(ctx).getApplicationData().PLUS_MAGAZINE.isEmpty()) {
                            try {
                                String url = com.raltalix.digivents.fabi.services.ServiceFactory.MAGAZINE_FEED_URL;
                                com.raltalix.digivents.fabi.synchro.ObjectContentHandler handler = new com.raltalix.digivents.fabi.synchro.ObjectContentHandler(getDigiventsContext(ctx), News2.class);
                                plusMagazine = (List<News2>) ContentDownloader.readObjectData(ctx, handler, url, !IoUtils.isNetworkConnected(ctx));
                                Collections.sort(plusMagazine, new Comparator<News2>() {

                                    @Override
                                    public int compare(News2 lhs, News2 rhs) {
                                        int i = 0;
                                        try {
                                            i = rhs.getData().compareTo(lhs.getData());
                                        } catch (Exception e) {
                                        }
                                        return i;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Results are published only when non-empty, so a failed or empty download
                        // leaves any earlier list in place instead of wiping it.
                        if (news != null && !news.isEmpty())
                            getDigiventsContext(ctx).getApplicationData().NEWS = news;
                        if (ultimissime != null && !ultimissime.isEmpty())
                            getDigiventsContext(ctx).getApplicationData().ULTIMISSIME = ultimissime;
                        if (tuttoFabi != null && !tuttoFabi.isEmpty())
                            getDigiventsContext(ctx).getApplicationData().TUTTO_FABI = tuttoFabi;
                        if (myGeneration != null && !myGeneration.isEmpty())
                            getDigiventsContext(ctx).getApplicationData().MYGENERATION = myGeneration;
                        if (plusMagazine != null && !plusMagazine.isEmpty())
                            getDigiventsContext(ctx).getApplicationData().PLUS_MAGAZINE = plusMagazine;
                        // After publishing, any list still null becomes an empty list, so once
                        // this worker has run, readers of these five fields can iterate without a
                        // null check.
                        if (getDigiventsContext(ctx).getApplicationData().NEWS == null)
                            getDigiventsContext(ctx).getApplicationData().NEWS = new ArrayList<News>();
                        if (getDigiventsContext(ctx).getApplicationData().ULTIMISSIME == null)
                            getDigiventsContext(ctx).getApplicationData().ULTIMISSIME = new ArrayList<News2>();
                        if (getDigiventsContext(ctx).getApplicationData().TUTTO_FABI == null)
                            getDigiventsContext(ctx).getApplicationData().TUTTO_FABI = new ArrayList<News2>();
                        if (getDigiventsContext(ctx).getApplicationData().MYGENERATION == null)
                            getDigiventsContext(ctx).getApplicationData().MYGENERATION = new ArrayList<News2>();
                        if (getDigiventsContext(ctx).getApplicationData().PLUS_MAGAZINE == null)
                            getDigiventsContext(ctx).getApplicationData().PLUS_MAGAZINE = new ArrayList<News2>();

                    }
                });
                threadSet[9].setName("evt_user_profile");
            }

            for (int i = 0; i < threadSet.length; i++)
                threadSet[i].start();
            // Polls every 200 ms until no thread is alive. The inner loop stops at the first live
            // thread it finds, so downloading ends false only after checking that all threads have
            // ended. The sleep is the loop's update step and runs after each check, so there is
            // one more 200 ms pause even after the last thread finishes; an interrupt during it
            // lands in the outer catch.
            for (boolean downloading = true; downloading; Thread.sleep(200)) {
                for (int i = 0; i < threadSet.length; i++) {
                    downloading = threadSet[i].isAlive();
                    if (downloading) break;
                }

            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Lists the visible events for the current language, optionally filtered by client and by
     * generic-app visibility. Tries the network first, then the cache if the network read throws.
     * If the result is still null, a last network read runs whose exception reaches the caller.
     */
    public static List<Evento> readEventi(Context ctx) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Tipo=Evento&Visibile=True&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
        // The client filter is added only for ids from 1 to 999998; zero, negatives and 999999 or
        // above mean no filter. Example: ID_CLIENTE 42 appends IdCliente=42.
        if (getDigiventsContext(ctx).getApplicationData().ID_CLIENTE() > 0 && getDigiventsContext(ctx).getApplicationData().ID_CLIENTE() < 999999)
            url += "&IdCliente=" + getDigiventsContext(ctx).getApplicationData().ID_CLIENTE();
        if (getDigiventsContext(ctx).getConfigConstants().APP_GENERICA) {
            url += "&VisibleInGenericApp=True";
        }

        Object obj = null;
        try {
            obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), Evento.class), url, false);
        } catch (Exception e) {
            try {
                obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), Evento.class), url, true);
            } catch (Exception e1) {
            }
        }
        if (obj == null)
            obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), Evento.class), url, false);
        return (List<Evento>) obj;
    }

    /**
     * Cache-aware wrapper in the same shape as those for agendas, check-in sessions, repository,
     * functions and objects: the service's check decides whether the cached copy is valid, the
     * two-argument reader uses that flag, and aggiornaCache records the refresh. If the read
     * throws, aggiornaCache is never reached.
     */
    public static List<Beacon> readBeacons(Context ctx) throws Exception {
        CacheControl cacheControl = getDigiventsContext(ctx).getDomainService(CacheControlService.class).isCacheBeaconOk();
        List<Beacon> beacons = readBeacons(ctx, cacheControl.isUseCache());
        getDigiventsContext(ctx).getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
        return beacons;
    }

    /**
     * Fetches beacons for the current event, language and the user's groups, taken from the cache
     * only when isUseCache is true.
     */
    public static List<Beacon> readBeacons(Context ctx, boolean isUseCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Beacon&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
        url = url + "&Gruppo=" + getDigiventsContext(ctx).getApplicationData().GROUPS();
        Object obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), Beacon.class), url, isUseCache);
        return (List<Beacon>) obj;
    }

    public static List<Appuntamento> readAgende(Context ctx) throws Exception {
        CacheControl cacheControl = getDigiventsContext(ctx).getDomainService(CacheControlService.class).isCacheAgendaOk();
        List<Appuntamento> appuntamenti = readAgende(ctx, cacheControl.isUseCache());
        getDigiventsContext(ctx).getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
        return appuntamenti;
    }

    /**
     * Reads the agenda items and attaches to each one the object maps listed in its
     * comma-separated id field. Example: an item with count 2 and ids "12,15" gets the maps for
     * objects 12 and 15, skipping any id findOggetto does not find. Ids go to Long.parseLong
     * unchanged, so a blank or space-padded id throws NumberFormatException out of this method.
     */
    public static List<Appuntamento> readAgende(Context ctx, boolean isUseCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Incontro&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
        url = url + "&Gruppo=" + getDigiventsContext(ctx).getApplicationData().GROUPS();
        Object obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), Appuntamento.class), url, isUseCache);
        List<Appuntamento> appuntamenti = (List<Appuntamento>) obj;
        for (Appuntamento f : appuntamenti) {
            // Items with no associated objects skip the split entirely, so their id field may be
            // empty or null.
            if (f.getNumeroOggettiAssociati() > 0) {
                String[] ids = f.getIdOggettiAssociati().split(",");
                for (String id : ids) {
                    Map<String, Object> oggetto = getDigiventsContext(ctx).getApplicationData().findOggetto(Long.parseLong(id));
                    if (oggetto != null)
                        f.getOggetti().add(oggetto);
                }
            }
        }
        return appuntamenti;
    }

    public static List<SessioneCheckin> readSessioniCheckin(Context ctx) throws Exception {
        CacheControl cacheControl = getDigiventsContext(ctx).getDomainService(CacheControlService.class).isCacheSessioniCheckinOk();
        List<SessioneCheckin> appuntamenti = readSessioniCheckin(ctx, cacheControl.isUseCache());
        getDigiventsContext(ctx).getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
        return appuntamenti;
    }

    /**
     * Reads check-in sessions and, as a side effect, turns beacon support on when at least one
     * session carries a well-formed UUID. The first parseable UUID sets BEACON(true) and returns
     * at once; a null or malformed value throws inside UUID.fromString and that session is
     * skipped. The list itself is returned unchanged on every path, and BEACON is never set false
     * here.
     */
    public static List<SessioneCheckin> readSessioniCheckin(Context ctx, boolean isUseCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=CheckInSessione&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
        url = url + "&Gruppo=" + getDigiventsContext(ctx).getApplicationData().GROUPS();
        Object obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), SessioneCheckin.class), url, isUseCache);
        List<SessioneCheckin> appuntamenti = (List<SessioneCheckin>) obj;
        if (appuntamenti != null) {
            for (SessioneCheckin s : appuntamenti) {
                try {
                    UUID.fromString(s.getBeaconsUuid());
                    getDigiventsContext(ctx).getApplicationData().BEACON(true);
                    return appuntamenti;
                } catch (Exception e) {
                }
            }
        } else
            return appuntamenti;
        return appuntamenti;
    }

    /**
     * Returns null when no user is logged in, meaning ID_USER is zero or below, without any
     * request. Otherwise it always reads from the network, then drops agenda-type entries whose
     * object is not in the loaded agenda; entries of other types are kept.
     */
    public static List<MyAgendaView> readMyAgendaView(Context ctx) throws Exception {
        List<MyAgendaView> myAgendaView;
        if (getDigiventsContext(ctx).getApplicationData().ID_USER() <= 0) {
            myAgendaView = null;
        } else {
            String url = ApplicationData_V2.BASE_URL + "Export.ashx";
            url += "?ReleaseParserEngine=3";
            url += "&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO();
            url += "&Tipo=MyAgendaView";
            url += "&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
            url += "&IdUtente=" + getDigiventsContext(ctx).getApplicationData().ID_USER();
            Object obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), MyAgendaView.class), url, false);
            myAgendaView = (List<MyAgendaView>) obj;

            // Walks backwards so removing index i does not shift the entries still to be visited.
            // Example: with size 3, removing index 1 leaves index 0, visited next, where it was.
            for (int i = myAgendaView.size() - 1; i >= 0; i--) {
                if (myAgendaView.get(i).getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA) {
                    Appuntamento app = getDigiventsContext(ctx).getApplicationData().findAppuntamentoInAgenda(myAgendaView.get(i).getIdObject());
                    if (app == null)
                        myAgendaView.remove(i);
                }
            }
        }
        return myAgendaView;
    }

    /**
     * Same user guard as readMyAgendaView, returning null without a request when no user is logged
     * in; otherwise an uncached read of the user's appointment list, passing the user id as
     * IdEvtUser.
     */
    public static List<MatchTableAppointment> readAppointmentsTable(Context ctx) throws Exception {
        List<MatchTableAppointment> myAgendaView;
        if (getDigiventsContext(ctx).getApplicationData().ID_USER() <= 0) {
            myAgendaView = null;
        } else {
            String url = ApplicationData_V2.BASE_URL + "Export.ashx";
            url += "?ReleaseParserEngine=3";
            url += "&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO();
            url += "&Tipo=AppointmentListView";
            url += "&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
            url += "&IdEvtUser=" + getDigiventsContext(ctx).getApplicationData().ID_USER();
            Object obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), MatchTableAppointment.class), url, false);
            myAgendaView = (List<MatchTableAppointment>) obj;
        }
        return myAgendaView;
    }

    /**
     * Depth-first: attaches to each parent every entry whose path equals the parent's physical
     * path, ignoring case, then recurses into that parent's children so they collect their own.
     * Each level scans the whole flat list, so the cost grows with the number of entries times the
     * number of tree nodes.
     */
    private static void aggiungiFigli(List<FsEntry> entries, List<FsEntry> padri) {
        for (FsEntry fs : padri) {
            for (FsEntry fsfiglo : entries) {
                if (fsfiglo.getPath().equalsIgnoreCase(fs.getPathFisico())) {
                    fs.getEntries().add(fsfiglo);
                }
            }
            aggiungiFigli(entries, fs.getEntries());
        }
    }

    public static List<FsEntry> readRepository(Context ctx) throws Exception {
        CacheControl cacheControl = getDigiventsContext(ctx).getDomainService(CacheControlService.class).isCacheRepositoryOk();
        List<FsEntry> padri = readRepository(ctx, cacheControl.isUseCache());
        getDigiventsContext(ctx).getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
        return padri;
    }

    /**
     * Reads the flat repository list and returns only the root folders of one language, each with
     * its subtree attached.
     */
    public static List<FsEntry> readRepository(Context ctx, boolean isUseCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Repository&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
        url = url + "&Gruppo=" + getDigiventsContext(ctx).getApplicationData().GROUPS();
        List<FsEntry> entries = (List<FsEntry>) ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), FsEntry.class), url, isUseCache);
        //FILTRO IN BASE ALLA LINGUA - PRENDO SOLO I PADRI E AGGIUNGO A TUTTI I PADRI I RISPETTIVI FIGLI
        String basePath = "/" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO() + "/";
        String languages = getDigiventsContext(ctx).getApplicationData().evento().getLanguages();
        if (languages.contains(getDigiventsContext(ctx).getApplicationData().LINGUA))
            basePath += getDigiventsContext(ctx).getApplicationData().LINGUA;
        else
            basePath += languages.split(",")[0];

        List<FsEntry> padri = new ArrayList<FsEntry>();
        for (FsEntry fs : entries) {
            // Roots are the entries whose path ends with the root path, both compared in lower
            // case, so a path ending "/12/en" also matches "/12/EN".
            if (fs.getPath().toLowerCase().endsWith(basePath.toLowerCase()))
                padri.add(fs);
        }
        //QUI HO FILTRATO I PADRI SECONDO LA LINGUA - ORA DEVO AGGIUNGERE I FIGLI DI QUESTA LINGUA
        aggiungiFigli(entries, padri);
        return padri;
    }

    /**
     * Reads the single event record, asking the server for images sized to the screen, and makes
     * sure the splash, header and background drawables are present on the device.
     */
    public static Evento readEvento(Context ctx) throws Exception {
        Evento evento = null;
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Evento&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
        // The fallback 800x1280 stays in the URL when Utility.getDisplaySize throws.
        Point size = new Point();
        size.x = 800;
        size.y = 1280;
        try {
            size = Utility.getDisplaySize(null);
        } catch (Exception e) {
        }
        url += "&DEVICEWIDTH=" + size.x;
        url += "&DEVICEHEIGHT=" + size.y;

        // useCache ends as the AND of every event cache section: once one section says false it
        // stays false. Example: sections true, false, true give false.
        CacheControl[] cacheControls = getDigiventsContext(ctx).getDomainService(CacheControlService.class).isCacheEventoOk();
        boolean useCache = true;
        for (CacheControl cacheControl: cacheControls) {
            if (!(useCache && cacheControl.isUseCache()))
                useCache = false;
            else
                useCache = true;
        }

        Object obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), Evento.class), url, useCache);
        if (obj != null) {
            // Only the first event in the list is used; an empty list throws
            // IndexOutOfBoundsException to the caller, while a null result returns null without
            // touching the cache records or ASK_PWD.
            evento = ((List<Evento>) obj).get(0);
            // After a network read only the sections whose own cache flag is false have their
            // drawables rebuilt. Each case has its own catch, so one failed image does not stop
            // the others, and sections not named in the switch are ignored.
            if (!useCache) {
            for (CacheControl cacheControl: cacheControls) {
                if (!cacheControl.isUseCache()) {
                    switch (cacheControl.getSezione()) {
                        case SplashScreen:
                            try {
                                Log.d("DIGIVENTS-INIT", "LEGGO LO SPLASH " + evento.getSplashscreen());
                                Utility.createDrawable(getDigiventsContext(ctx), evento.getSplashscreen());
                            } catch (Exception e) {
                                Log.d("DIGIVENTS-INIT", "LEGGO LO SPLASH", e);
                            }
                            break;
                        case Header:
                            try {
                                // The inner header is fetched only when the main header is
                                // non-empty; a null main header throws and is logged by the catch
                                // below.
                                if (!evento.getHeader1().isEmpty()) {
                                    Log.d("DIGIVENTS-INIT", "LEGGO L'HEADER " + evento.getHeader1());
                                    Utility.createDrawable(getDigiventsContext(ctx), evento.getHeader1());
                                    if (evento.getHeaderInterne() != null && evento.getHeaderInterne().trim().length() > 0) {
                                        Log.d("DIGIVENTS-INIT", "LEGGO L'HEADER INTERNO " + evento.getHeaderInterne());
                                        Utility.createDrawable(getDigiventsContext(ctx), evento.getHeaderInterne());
                                    }
                                }
                            } catch (Exception e) {
                                Log.d("DIGIVENTS-INIT", "LEGGO L'HEADER", e);
                            }
                            break;
                        case Sfondo:
                            try {
                                Log.d("DIGIVENTS-INIT", "LEGGO LO SFONDO " + evento.getSfondo());
                                // Background images are created and looked up with the extra
                                // argument 2 in both branches, so the cache check below passes the
                                // same argument to drawableUrl to find them.
                                Utility.createDrawable(getDigiventsContext(ctx), evento.getSfondo(), 2);
                                if (evento.getSfondoInterne() != null && evento.getSfondoInterne().trim().length() > 0) {
                                    Log.d("DIGIVENTS-INIT", "LEGGO SFONDO INTERNO " + evento.getSfondoInterne());
                                    Utility.createDrawable(getDigiventsContext(ctx), evento.getSfondoInterne(), 2);
                                }
                            } catch (Exception e) {
                                Log.d("DIGIVENTS-INIT", "LEGGO LO SFONDO", e);
                            }
                            break;
                    }
                }
            }
            } else {
                // After a cached read each drawable is fetched only if its URL is not yet in the
                // local cache. All checks share one try, so an exception on the splash skips the
                // header and background checks as well.
                try {
                    url = Utility.drawableUrl(evento.getSplashscreen());
                    boolean loc = IoUtils.isUrlInCache(getDigiventsContext(ctx), url);
                    Log.d("DIGIVENTS-INIT", "CONTROLLO SE HO LO SPLASH IN LOCALE: " + loc);
                    if (!loc) {
                        Utility.createDrawable(getDigiventsContext(ctx), evento.getSplashscreen());
                    }

                    url = Utility.drawableUrl(evento.getHeader1());
                    loc = IoUtils.isUrlInCache(getDigiventsContext(ctx), url);
                    Log.d("DIGIVENTS-INIT", "CONTROLLO SE HO HEADER IN LOCALE: " + loc);
                    if (!loc) {
                        Utility.createDrawable(getDigiventsContext(ctx), evento.getHeader1());
                    }
                    if (evento.getHeaderInterne() != null && evento.getHeaderInterne().trim().length() > 0) {
                        url = Utility.drawableUrl(evento.getHeaderInterne());
                        loc = IoUtils.isUrlInCache(getDigiventsContext(ctx), url);
                        Log.d("DIGIVENTS-INIT", "CONTROLLO SE HO HEADR INTERNE IN LOCALE: " + loc);
                        if (!loc) {
                            Utility.createDrawable(getDigiventsContext(ctx), evento.getHeaderInterne());
                        }
                    }

                    url = Utility.drawableUrl(evento.getSfondo(), 2);
                    loc = IoUtils.isUrlInCache(getDigiventsContext(ctx), url);
                    Log.d("DIGIVENTS-INIT", "CONTROLLO SE HO SFONDO IN LOCALE: " + loc);
                    if (!loc) {
                        Utility.createDrawable(getDigiventsContext(ctx), evento.getSfondo(), 2);
                    }
                    if (evento.getSfondoInterne() != null && evento.getSfondoInterne().trim().length() > 0) {
                         url = Utility.drawableUrl(evento.getSfondoInterne(), 2);
                        loc = IoUtils.isUrlInCache(getDigiventsContext(ctx), url);
                        Log.d("DIGIVENTS-INIT", "CONTROLLO SE HO SFONDO INTERNE IN LOCALE: " + loc);
                        if (!loc) {
                            Utility.createDrawable(getDigiventsContext(ctx), evento.getSfondoInterne(), 2);
                        }
                    }
                } catch (Exception e) {
                    Log.d("DIGIVENTS-INIT", "LEGGO LO SPLASH", e);
                }
            }
            // Cache records are updated only after the event parsed, whichever branch ran; the
            // event's private flag then decides whether a password is asked.
            getDigiventsContext(ctx).getDomainService(CacheControlService.class).aggiornaCache(cacheControls);
            getDigiventsContext(ctx).getConfigConstants().ASK_PWD = evento.isEventoPrivato();
        }
        return evento;
    }

    /**
     * Looks an event up by its code, always over the network. Unlike the other overload it has no
     * fallback screen size, so a failure of getDisplaySize reaches the caller, and it neither
     * fetches drawables nor updates cache records.
     */
    public static Evento readEvento(Context ctx, String code) throws Exception {
        Evento evento = null;
        Map<String, String> extraParams = new HashMap<String, String>();
        extraParams.put("Codice", code);
        String url = Utility.buildExportUrl(getDigiventsContext(ctx), 3, "Evento", extraParams);
        Point size = Utility.getDisplaySize(null);
        url += "&DEVICEWIDTH=" + size.x;
        url += "&DEVICEHEIGHT=" + size.y;

        Object obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), Evento.class), url, false);
        evento = ((List<Evento>) obj).get(0);
        return evento;
    }

    /**
     * Downloads the event parameters and maps each recognised key, compared ignoring case, onto a
     * config constant; unrecognised keys are ignored.
     */
    public static List<ParametroEvento> readParametriEvento(Context ctx) throws Exception {
        String url = Utility.buildExportUrl(getDigiventsContext(ctx), 3, "ParametriEvento", null);
        CacheControl cacheControl = getDigiventsContext(ctx).getDomainService(CacheControlService.class).isCacheParametriOk();
        CacheControl[] cacheControlEvt = getDigiventsContext(ctx).getDomainService(CacheControlService.class).isCacheEventoOk();
        // Uses the cache only when the parameter section and every event section all allow it; the
        // loop is the same AND as in readEvento.
        boolean useCache = cacheControl.isUseCache();
        for (CacheControl cr:cacheControlEvt) {
            if (!(useCache && cr.isUseCache()))
                useCache = false;
            else
                useCache = true;
        }
        Object obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), ParametroEvento.class), url, useCache);
        List<ParametroEvento> parametri = (List<ParametroEvento>) obj;
        // Config constants are reset before the loop, so each value below lands on top of whatever
        // reset leaves, not on values from an earlier download.
        getDigiventsContext(ctx).getConfigConstants().reset();
        for (ParametroEvento p : parametri) {
            if (p.getKey().equalsIgnoreCase("EVENT_CODE")) {
                // Flag rule used by most keys: the value "true" or "S", in any case, gives true;
                // any other value, empty included, gives false.
                getDigiventsContext(ctx).getConfigConstants().EVENT_CODE = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("CHECK_UPDATE")) {
                getDigiventsContext(ctx).getConfigConstants().CHECK_UPDATE = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("APP_GENERICA")) {
                getDigiventsContext(ctx).getConfigConstants().APP_GENERICA = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("EVENTO_SINGOLO")) {
                getDigiventsContext(ctx).getConfigConstants().EVENTO_SINGOLO = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("SHAREONFACEBOOKENABLED")) {
                getDigiventsContext(ctx).getConfigConstants().FACEBOOK = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            } else if (p.getKey().equalsIgnoreCase("PDFVIEWERCANSENDMAIL")) {
                getDigiventsContext(ctx).getConfigConstants().SHARE_PDF = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("SHOW_WAIT")) {
                getDigiventsContext(ctx).getConfigConstants().SHOW_WAIT = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("SHOW_SPLASH")) {
                getDigiventsContext(ctx).getConfigConstants().SHOW_SPLASH = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("EVENTI_LIST_ASC")) {
                getDigiventsContext(ctx).getConfigConstants().EVENTI_LIST_ASC = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("CANCREATENEWUSERS")) {
                getDigiventsContext(ctx).getConfigConstants().ALLOW_NEW_USER = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("USESOCIALLOGIN")) {
                getDigiventsContext(ctx).getConfigConstants().USE_SOCIAL_LOGIN = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("CANUSERLOGIN")) {
                getDigiventsContext(ctx).getConfigConstants().CAN_USER_LOGIN = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("USEQRCODELOGIN")) {
                getDigiventsContext(ctx).getConfigConstants().USE_QRCODE_LOGIN = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("NETWORKING")) {
                getDigiventsContext(ctx).getConfigConstants().NETWORKING = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("USEBOOKMARKS")) {
                getDigiventsContext(ctx).getConfigConstants().BOOKMARKS = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("CENTERHOMEBUTTONS")) {
                getDigiventsContext(ctx).getConfigConstants().CENTER_HOME_BUTTONS = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("CANSKIPAUTHENTICATION")) {
                getDigiventsContext(ctx).getConfigConstants().CAN_SKIP_AUTHENTICATION = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("APPSTORE_ANDROID")) {
                getDigiventsContext(ctx).getConfigConstants().PLAY_STORE = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("USE_YOUTUBE_DIGIVENTS_SERVICE")) {
                getDigiventsContext(ctx).getConfigConstants().USE_YOUTUBE_DIGIVENTS_SERVICE = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("MULTIEVENT")) {
                // MULTIEVENT writes EVENTO_SINGOLO inverted, so when both keys are present the
                // later one in the list wins. Example: MULTIEVENT "S" sets EVENTO_SINGOLO false.
                getDigiventsContext(ctx).getConfigConstants().EVENTO_SINGOLO = (!p.getValue().equalsIgnoreCase("true") && !p.getValue().equalsIgnoreCase("S"));
            }
            else if (p.getKey().equalsIgnoreCase("CANDOWNLOADALLDOCUMENTS") || p.getKey().equalsIgnoreCase("DOWNLOADALLDOCUMENT")) {
                getDigiventsContext(ctx).getConfigConstants().CAN_DOWNLOAD_ALL_DOCUMENTS = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("ALLOWCONTENTRATING")) {
                getDigiventsContext(ctx).getConfigConstants().ALLOW_CONTENT_RATING = p.getValue().equalsIgnoreCase("true") || p.getValue().equalsIgnoreCase("S");
            }
            else if (p.getKey().equalsIgnoreCase("TORCH_FREQUENCY")) {
                try {
                    // The value arrives in seconds and is stored in milliseconds: "5" becomes
                    // 5000. A non-numeric value leaves the field as it was.
                    getDigiventsContext(ctx).getConfigConstants().TORCH_FREQUENCY = Long.parseLong(p.getValue()) * 1000;
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("POLLING_FREQUENCY")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().POLLING_FREQUENCY = Long.parseLong(p.getValue()) * 1000;
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("FLASH_TEXT")) {
                getDigiventsContext(ctx).getConfigConstants().FLASH_TEXT = p.getValue();
            }
            else if (p.getKey().equalsIgnoreCase("FLASH_ON_TIME")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().FLASH_ON_TIME = Long.parseLong(p.getValue()) * 1000;
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("BUTTON_ACTIVATION_DATE")) {
                try {
                    // Expects the pattern yyyy-MM-dd'T'HH:mm:ss, read in the device's default time
                    // zone; a value that does not parse is printed and the field is left as it
                    // was.
                    getDigiventsContext(ctx).getConfigConstants().BUTTON_ACTIVATION_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(p.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (p.getKey().equalsIgnoreCase("GRUPPO_0_ID")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().GRUPPO_0_ID = Long.parseLong(p.getValue());
                } catch (Exception e) {
                    // Unlike the frequency keys, a non-numeric id does not keep the previous value
                    // but falls back to 13758.
                    getDigiventsContext(ctx).getConfigConstants().GRUPPO_0_ID = 13758;
                }
            }
            else if (p.getKey().equalsIgnoreCase("MAX_RATING")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().MAX_RATING = Long.parseLong(p.getValue());
                } catch (Exception e) {
                    // Same fallback pattern: a non-numeric rating falls back to 5.
                    getDigiventsContext(ctx).getConfigConstants().MAX_RATING = 5;
                }
            }
            else if (p.getKey().equalsIgnoreCase("PROFILE_EDITABLE")) {
                try {
                    // This key and the ones after it that use Utility.convertToBool skip the
                    // true/S rule; an exception leaves the field unchanged.
                    getDigiventsContext(ctx).getConfigConstants().PROFILE_EDITABLE = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("APP_TOPBAR_TITLE")) {
                getDigiventsContext(ctx).getConfigConstants().APP_TOPBAR_TITLE = p.getValue();
            }
            else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_PROFILE")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().SIDE_MENU_SHOW_PROFILE = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MESSAGE")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().SIDE_MENU_SHOW_MESSAGE = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MYAGENDA")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().SIDE_MENU_SHOW_MYAGENDA = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MYQRCODE")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().SIDE_MENU_SHOW_MYQRCODE = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("ALLOW_PROFILE_COMPLETION")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().ALLOW_PROFILE_COMPLETION = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("LEAD_RETRIEVAL")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().LEAD_RETRIEVAL = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("LOGIN_WITH_PASSWORD")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().LOGIN_WITH_PASSWORD = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("PROFILEPICTURE_EDITABLE")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().ALLOW_EDIT_PROFILE_PICTURE = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("SOCIAL_FILTER_POSTS")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().SOCIAL_FILTER_POSTS = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("PRIVACY_TEXT")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().PRIVACY_TEXT = p.getValue();
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("USE_PRIVACY_WEB")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().USE_PRIVACY_WEB = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("TABBED_AGENDA")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().TABBED_AGENDA = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("SIDEMENU_HIDE_HOME_BUTTONS")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().SIDEMENU_HIDE_HOME_BUTTONS = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }
            else if (p.getKey().equalsIgnoreCase("USERPASSWORD_EDITABLE")) {
                try {
                    getDigiventsContext(ctx).getConfigConstants().CAMBIO_PWD = Utility.convertToBool(p.getValue());
                } catch (Exception e) {
                }
            }

        }
        // A missing title becomes the empty string, so readers of APP_TOPBAR_TITLE need no null
        // check.
        if (getDigiventsContext(ctx).getConfigConstants().APP_TOPBAR_TITLE == null)
            getDigiventsContext(ctx).getConfigConstants().APP_TOPBAR_TITLE = "";
        // Event 464 always allows editing the profile picture, whatever the downloaded parameter
        // says.
        if (getDigiventsContext(ctx).getApplicationData().ID_EVENTO()== 464)
            getDigiventsContext(ctx).getConfigConstants().ALLOW_EDIT_PROFILE_PICTURE = true;
        // Called last, after all parameters are applied, so its per-event changes sit on top of
        // the downloaded values.
        getDigiventsContext(ctx).customizeEventParameters();
        return parametri;
    }

    public static List<Funzione> readFunzioni(Context ctx) throws Exception {
        CacheControl cacheControl = getDigiventsContext(ctx).getDomainService(CacheControlService.class).isCacheTastiOk();
        List<Funzione> funzioni = readFunzioni(ctx, cacheControl.isUseCache());
        getDigiventsContext(ctx).getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
        return funzioni;
    }

    /**
     * Reads the functions and the function-to-object-type associations with the same cache flag,
     * drops functions without an image, and attaches to each remaining function its associated
     * object types.
     */
    public static List<Funzione> readFunzioni(Context ctx, boolean isUseCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Funzione&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
        url = url + "&Gruppo=" + getDigiventsContext(ctx).getApplicationData().GROUPS();
        Object obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), Funzione.class), url, isUseCache);
        List<Funzione> funzioni = (List<Funzione>) obj;
        url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=AssFunzioniTipoOggetto&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
        url = url + "&Gruppo=" + getDigiventsContext(ctx).getApplicationData().GROUPS();
        obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), TipoOggetto.class), url, isUseCache);
        List<TipoOggetto> assFunzioniTo = (List<TipoOggetto>) obj;
        ArrayList<Funzione> remove = new ArrayList<Funzione>();
        for (Funzione f : funzioni) {

            //REMOVE IF HAVE NO IMAGE
            if (f.getImmagine() == null || f.getImmagine().trim().length() == 0) {
                // Collected for a single removeAll after the loop, because removing from funzioni
                // inside the for-each would throw ConcurrentModificationException.
                remove.add(f);
                continue;
            }
            List<TipoOggetto> res = new ArrayList<TipoOggetto>();

            for (TipoOggetto to : assFunzioniTo) {
                if (to.getIdFunzione() == f.getId())
                    res.add(to);
            }
            for (TipoOggetto m : res) {
                // associaOggetti is the left operand, so it runs for every association of the
                // function and stores the matching objects on it before the association is added.
                if (associaOggetti(ctx, m) >=0 || m.getTipoBaseTipoOggetto().equalsIgnoreCase("agenda") || m.getTipoBaseTipoOggetto().equalsIgnoreCase("Repository"))
                    f.getTipiOggetto().add(m);
            }
        }
        funzioni.removeAll(remove);

        return funzioni;
    }

    public static List<Map<String, Object>> readOggetti(Context ctx) throws Exception {
        CacheControl cacheControl = getDigiventsContext(ctx).getDomainService(CacheControlService.class).isCacheContenutiOk();
        List<Map<String, Object>> res = readOggetti(ctx, cacheControl.isUseCache());
        getDigiventsContext(ctx).getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
        return res;
    }

    /**
     * Reads content objects as generic maps keyed by field name and unpacks any zip archive a row
     * refers to, under the row's Id.
     */
    public static List<Map<String, Object>> readOggetti(Context ctx, boolean isUseCache) throws Exception {
        String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Visibile=True&VisibleInGenericApp=True&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=Oggetto&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
        url = url + "&Gruppo=" + getDigiventsContext(ctx).getApplicationData().GROUPS();

        List<Map<String, Object>> res = ContentDownloader.readMapData(ctx, url, isUseCache);
        if (res != null) {
            // At most one archive is unpacked per row, since the first match breaks out of the key
            // loop. A url or "Archivio Web" key prefers the "Archivio Web" value, else the url
            // value when it ends in "zip". Any other value qualifies when its text starts with
            // "http" and ends with "zip", ignoring case; null values become the text "null" and
            // never match.
            for (Map<String, Object> o : res) {
                for (String key : o.keySet()) {
                    if (key.equalsIgnoreCase("url") || key.equalsIgnoreCase("Archivio Web")) {
                        String urlValue = (String) o.get(key);
                        String zip = (String) o.get("Archivio Web");
                        if (zip == null && urlValue.toLowerCase().endsWith("zip")) zip = urlValue;
                        if (zip != null) {
                            IoUtils.unzipAndSave(getDigiventsContext(ctx), o.get("Id") + "", zip);
                            break;
                        }
                    }
                    String val = o.get(key) + "";
                    if (val.toLowerCase().startsWith("http") && val.toLowerCase().endsWith("zip")) {
                        IoUtils.unzipAndSave(getDigiventsContext(ctx), o.get("Id") + "", val);
                        break;
                    }
                }
            }
        }
        return res;

    }

    /**
     * Stores on the type the object maps findOggetto returns for it and returns how many there
     * are.
     */
    public static int associaOggetti(Context ctx, TipoOggetto tipoOggetto) throws Exception {
        List<Map<String, Object>> res = getDigiventsContext(ctx).getApplicationData().findOggetto(tipoOggetto);

        tipoOggetto.setOggetti(res);
        return res.size();
    }

    /**
     * Reads the object types, always asking for the cached copy first, splits each description
     * into name and base type, attaches their objects, and sets CREDITS when a type tagged CREDITS
     * has at least one object. Any Throwable is logged and the list is returned as far as it got.
     */
    public static List<TipoOggetto> readGruppi(Context ctx) throws Exception {
        List<TipoOggetto> tipoOggetti = null;
        // count is the index of the type being processed, logged by the catch so the failing row
        // can be found; it stays -1 when the failure comes before the loop.
        int count =-1;
        try {
            String url = ApplicationData_V2.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getDigiventsContext(ctx).getApplicationData().ID_EVENTO() + "&Tipo=TipoOggetto&Lingua=" + getDigiventsContext(ctx).getApplicationData().LINGUA;
            url = url + "&Gruppo=" + getDigiventsContext(ctx).getApplicationData().GROUPS();
            Object obj = ContentDownloader.readObjectData(ctx, new ObjectContentHandler(getDigiventsContext(ctx), TipoOggetto.class), url, true);
            tipoOggetti = (List<TipoOggetto>) obj;

            // CREDITS is cleared first, so it ends true only if this run finds a non-empty credits
            // type.
            getDigiventsContext(ctx).getConfigConstants().CREDITS = false;
            for (TipoOggetto f : tipoOggetti) {
                count++;
                if (f.getDescrizione() != null) {
                    f.setIdTipoOggetto(f.getId());
                    // The description holds a name and a base type joined by "@", split at the
                    // last "@". Example: "Speakers@agenda" gives name "Speakers" and base
                    // "agenda". A description without "@" throws StringIndexOutOfBoundsException,
                    // which ends the loop; types after it stay unprocessed.
                    f.setNomeTipoOggetto(f.getDescrizione().substring(0, f.getDescrizione().lastIndexOf("@")));
                    f.setTipoBaseTipoOggetto(f.getDescrizione().substring(f.getDescrizione().lastIndexOf("@") + 1));
                    associaOggetti(ctx, f);
                    if ("CREDITS".equalsIgnoreCase(f.getTag())) {
                        if (f.getOggetti() != null && f.getOggetti().size() > 0)
                            getDigiventsContext(ctx).getConfigConstants().CREDITS = true;
                    }
                }
            }
        } catch (Throwable t)
        {
            Log.d("AT-GRUPPI", String.valueOf(count));
            t.printStackTrace();
        }

        return tipoOggetti;
    }

    /**
     * Sends the password change as query parameters to the user API, with both passwords encoded
     * by Uri.encode. Returns the raw response text decoded with the platform default charset, or
     * null when the request throws.
     */
    public static Object changePassword(Context ctx, long idUser, String oldP, String newP) {
        String url = ApplicationData_V2.BASE_URL + "api/EvtUtenti.ashx?m=passwordChange&ID_U=" + idUser + "&OP=" + Uri.encode(oldP) + "&NP=" + Uri.encode(newP);
        String s = null;
        try {
            byte[] res = IoUtils.getFileNoCache(getDigiventsContext(ctx), url);
            s = new String(res);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Holder for a login result: groups, password expiry, user end date, user name and id, with
     * plain getters and setters and no other behavior.
     */
    public static class AuthRes {
        private String groups;
        private Date scadenzaPassword;
        private Date cessazioneUtente;
        private String user;
        private long idUser;

        public AuthRes(String groups, Date scadenzaPassword, Date cessazioneUtente, String user, long idUser) {
            this.groups = groups;
            this.scadenzaPassword = scadenzaPassword;
            this.cessazioneUtente = cessazioneUtente;
            this.user = user;
            this.idUser = idUser;
        }

        public String getGroups() {
            return groups;
        }

        public void setGroups(String groups) {
            this.groups = groups;
        }

        public Date getScadenzaPassword() {
            return scadenzaPassword;
        }

        public void setScadenzaPassword(Date scadenzaPassword) {
            this.scadenzaPassword = scadenzaPassword;
        }

        public Date getCessazioneUtente() {
            return cessazioneUtente;
        }

        public void setCessazioneUtente(Date cessazioneUtente) {
            this.cessazioneUtente = cessazioneUtente;
        }

        public long getIdUser() {
            return idUser;
        }

        public void setIdUser(long idUser) {
            this.idUser = idUser;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }
    }

    /**
     * If the cached copy fails to parse, it is fetched again from the network into the same
     * handler; with useCache false a failed parse is not retried. Whatever the handler holds
     * afterwards is returned, so a failed parse still returns the handler's result instead of
     * throwing.
     */
    public static List<Map<String, Object>> readMapData(Context ctx, String url, boolean useCache) throws Exception {
        MapContentHandler handler = new MapContentHandler(((Digivents) ctx.getApplicationContext()));
        if (!ContentDownloader.readData(ctx, url, handler, useCache) && useCache) {
            ContentDownloader.readData(ctx, url, handler, false);
        }
        return handler.getMap();
    }

    /**
     * Same cached-then-network retry as readMapData, for handlers that build model objects of one
     * class.
     */
    public static Object readObjectData(Context ctx, ObjectContentHandler handler, String url, boolean useCache) throws Exception {
        if (!ContentDownloader.readData(ctx, url, handler, useCache) && useCache) {
            ContentDownloader.readData(ctx, url, handler, false);
        }
        return handler.getObject();
    }

    /**
     * Returns false only when parsing fails; errors while fetching the bytes happen outside the
     * try and reach the caller instead. A null buffer throws inside the try and also returns
     * false.
     */
    private static boolean readData(Context ctx, String url, ContentHandler handler, boolean useCache) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // the handlers match elements by their localName
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        // do not resolve external entities; ignored where the parser lacks the feature
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
        }
        reader.setContentHandler(handler);
        byte[] buffer;
        // Cached reads go through IoUtils.getFile, uncached ones through getFileNoCache, so the
        // same URL can come from either store depending on the flag.
        if (useCache)
            buffer = IoUtils.getFile(getDigiventsContext(ctx), url);
        else
            buffer = IoUtils.getFileNoCache(getDigiventsContext(ctx), url);
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            reader.parse(new InputSource(bis));
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Parses the bytes with XmlParseUtil into Oggetto objects instead of a SAX handler; a parse
     * failure yields an empty list, while fetch errors reach the caller.
     */
    private static List<Oggetto> readDataOggetti(Context ctx, String url, boolean useCache) throws Exception {
        byte[] buffer;
        if (useCache)
            buffer = IoUtils.getFile(getDigiventsContext(ctx), url);
        else
            buffer = IoUtils.getFileNoCache(getDigiventsContext(ctx), url);
        List<Oggetto> list;
        try {

            Class<Oggetto> c = Oggetto.class;
            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            list = XmlParseUtil.parseList(c, bis);

        } catch (Exception e) {
            list = new ArrayList<Oggetto>();
        }
        return list;
    }
}
