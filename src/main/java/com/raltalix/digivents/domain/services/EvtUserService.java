/*
 * Signs a user in against the server, edits their profile and chat flag, reloads a single user,
 * and mirrors the user list into a local repository. Each blocking method has a twin that runs it
 * on a new background thread and reports through the handler or callback there, so results arrive
 * off the main thread. The blocking login and save write the shared application data: the logged
 * flag, credentials, id and full user object. enableChat and save later read the full user object
 * stored there, so they act on the signed-in user only after login or save has set it.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.garvezo.pushnotifications.dto.PushParams;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.gateways.EvtUserGateway;
import com.raltalix.digivents.gateways.ExportGateway;
import com.raltalix.digivents.gateways.MediolanumGateway;
import com.raltalix.digivents.repositories.EvtUserRepository;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class EvtUserService extends DomainService<EvtUser> {


    public EvtUserService(Context appCtx) {
        super(EvtUser.class, appCtx);
    }

    /**
     * Esegue la login.
     * Attenzione, questo metodo non è async e quindi non deve essere eseguito nel thread principale.
     * @throws Exception
     */
    public EvtUser login(String usr, String pwd, String udid, boolean remember) throws Exception {

        // Checked first so that an offline device fails before any state is touched; application
        // data is written only after the gateway login returns a user.
        IoUtils.checkInternetConnection(getApplicationContext());

        // If the gateway throws, the method exits here and none of the session values below are
        // set.
        EvtUser evtUser = EvtUserGateway.instance(getApplicationContext()).login(usr, pwd, udid);

        // Session state is written in one run from the server's user. The caller's usr and pwd are
        // stored as typed, while id, groups, password-expiry and termination dates come from the
        // returned object. The remember flag reaches only the groups setter.
        getDigiventsContext().getApplicationData().LOGGED = true;
        getDigiventsContext().getApplicationData().GROUPS(evtUser.getGroups(), remember);
        getDigiventsContext().getApplicationData().USER(usr);
        getDigiventsContext().getApplicationData().PASSWORD(pwd);
        getDigiventsContext().getApplicationData().ID_USER(evtUser.getId());
        getDigiventsContext().getApplicationData().USER_SCAD_PWD(evtUser.getDataScadenzaPassword());
        getDigiventsContext().getApplicationData().USER_CESS(evtUser.getDataCessazioneUtente());
        getDigiventsContext().getApplicationData().USER_FULL(evtUser);

        // set push params
        PushParams pp = getDigiventsContext().getPushProvider().getPushParams();
        // The push parameters are keyed to the server-side user id and to the channel list built
        // for this context, so notifications target the signed-in user.
        pp.setUserId(evtUser.getId());
        List<String> pushChannel = Utility.buildPushChannel(getApplicationContext());
        pp.setPushChannels(pushChannel);

        // resubscribe to channels
        String playerId = getDigiventsContext().getPrefHelper().pushClientDeviceId();
        // Channels are resubscribed only when a push device id is stored and push is enabled in
        // preferences; an empty id or disabled push drops every subscription instead.
        if (!playerId.isEmpty() && getDigiventsContext().getPrefHelper().pushEnabled()) {
            getDigiventsContext().getPushProvider().subscribeChannels(playerId, pushChannel);
        } else {
            getDigiventsContext().getPushProvider().unsubscribeAllChannels();
        }

        // add stat login
        Statistica stat = new Statistica(this.getDigiventsContext(), 0, StatsManager.StatsType.USERLOGIN, 0, StatsManager.StatsType.UNKNOWN);
        // One login statistic is recorded per successful login, with zero ids and an unknown
        // secondary type.
        StatsManager.getInstance().addStats(stat);

        // trace login (tracciamento personalizzato, solo per l'evento 453)
        if (this.getDigiventsContext().getApplicationData().ID_EVENTO() == 453) {
            // Runs only for event id 453, and any failure in tracing or media refresh is swallowed
            // so it never makes the login fail. The media check runs before the timestamp update,
            // and both use the user just stored.
            try {
                MediolanumGateway.traceRegistration(this.getDigiventsContext(), getApplicationData().ID_EVENTO(), pwd);
                // check for new wow media downloads
                MediolanumWowButtonService ms = MediolanumWowButtonService.instance(getApplicationContext());
                ms.checkForMediaDownload();
                ms.updateWowTimestamp();
            } catch (Exception ex) {
                // quiet
            }
        }

        return evtUser;
    }


    /**
     * Esegue la login in modo asyncrono
     */
    public void login(final String usr, final String pwd, final String udid, final boolean remember, final TaskCompleteHandler<EvtUser> handler) {
        (new Thread(new Runnable() {

            // Runs on a new thread; the handler gets notifySuccess or notifyError and then always
            // notifyComplete, all on that background thread.
            @Override
            public void run() {
                try {
                    EvtUser user = login(usr, pwd, udid, remember);
                    handler.notifySuccess(user);
                } catch (Exception ex) {
                    handler.notifyError(ex);
                }
                finally {
                    handler.notifyComplete();
                }
            }
        })).start();
    }


    /**
     * Ricarica l'utente dal server
     */
    public void find(final long id, final AsyncCallback<EvtUser> callback) {
        (new Thread(new Runnable() {

            // The id is sent as a string. The returned list replaces the repository contents and
            // is saved even when empty, and the callback receives the first element, or null when
            // the list is null or empty.
            @Override
            public void run() {
                try {
                    List<EvtUser> result = EvtUserGateway.instance(getApplicationContext()).get(String.valueOf(id));
                    EvtUserRepository.instance(getDigiventsContext()).setData(result);
                    EvtUserRepository.instance(getDigiventsContext()).save();
                    if (result != null && !result.isEmpty())
                        callback.notifyComplete(result.get(0));
                    else
                        callback.notifyComplete(null);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        })).start();
    }


    /**
     * Abilita o disabilita il participante alla chat
     * @throws Exception
     */
    public boolean enableChat(boolean value) throws Exception {

        // Offline is reported as an exception carrying the download-error string, before any
        // change is made.
        if (!IoUtils.isNetworkConnected(getApplicationContext()))
            throw new Exception(getApplicationContext().getString(R.string.download_error));

        EvtUser u = getDigiventsContext().getApplicationData().USER_FULL();
        // With no stored full user nothing is changed, yet the method still returns true.
        // Otherwise the push provider is told first, then the local copy is updated and written
        // back to application data.
        if (u != null) {

            getDigiventsContext().getPushProvider().setChatStatus(u.getId(), value);
            u.setChat(value);
            getDigiventsContext().getApplicationData().USER_FULL(u);
        }
        return true;
    }


    /**
     * Abilita o disabilita il participante alla chat
     */
    public void enableChat(final boolean value, final AsyncCallback<Boolean> callback) {
        (new Thread(new Runnable() {

            // On success this reports the requested value, not the return of the blocking call.
            @Override
            public void run() {
                try {
                    enableChat(value);
                    callback.notifyComplete(value);
                } catch (Exception e) {
                    callback.notifyError(e);
                }
            }
        })).start();
    }


    /**
     * Same thread and callback order as the async login: success or error, then complete.
     */
    public void save(final EvtUser evtUser, final TaskCompleteHandler<EvtUser> callback) {

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EvtUser evtUserResult = save(evtUser);
                    callback.notifySuccess(evtUserResult);
                } catch (Exception ex) {
                    callback.notifyError(ex);
                } finally {
                    callback.notifyComplete();
                }
            }
        })).start();
    }


    public EvtUser save(final EvtUser evtUser) throws Exception {

        // The stored auth cookie is passed with the request; the call is synchronous, so this must
        // not run on the main thread.
        final String cookie = getDigiventsContext().getPrefHelper().authCookie();

        Call<ServiceResponse<EvtUser>> call = ServiceFactory.getServiceForUserSave().saveUser(cookie, evtUser);
        Response<ServiceResponse<EvtUser>> resp = call.execute();
        // A non-2xx status or an empty body becomes an exception carrying the HTTP code; for
        // example, a 500 gives the message "Server error 500".
        if (!resp.isSuccessful() || resp.body() == null)
            throw new Exception("Server error " + resp.code());
        ServiceResponse<EvtUser> res = resp.body();

        // A body with a null result changes no session state and returns null.
        if (res.result != null) {
            // When a user is already stored, only the profile fields returned by the server are
            // copied onto it, so groups, chat state and other fields stay as they were. With none
            // stored, the server object is used whole.
            EvtUser current = this.getDigiventsContext().getApplicationData().USER_FULL();
            if (current != null) {
                current.setUser(res.result.getUser());
                current.setPass(res.result.getPass());
                current.setNome(res.result.getNome());
                current.setCognome(res.result.getCognome());
                current.setAzienda(res.result.getAzienda());
                current.setRuolo(res.result.getRuolo());
                current.setEmail(res.result.getEmail());
                current.setInstagram(res.result.getInstagram());
                current.setTwitter(res.result.getTwitter());
                current.setLinkedin(res.result.getLinkedin());
                current.setFacebook(res.result.getFacebook());
            }
            else {
                current = res.result;
            }

            // Login values are taken from the server result, not from the submitted user, so
            // credentials changed during the save become the stored ones.
            this.getDigiventsContext().getApplicationData().LOGGED = true;
            this.getDigiventsContext().getApplicationData().USER(res.result.getUser());
            this.getDigiventsContext().getApplicationData().PASSWORD(res.result.getPass());
            this.getDigiventsContext().getApplicationData().ID_USER(res.result.getId());
            this.getDigiventsContext().getApplicationData().USER_FULL(current);
        }

        return res.result;
    }



    /**
     * Fa il download / export dell'evtusers da portare in locale per la sincro
     */
    public static void download(Context ctx) throws Exception {

        // The cast requires the application context to be the app's own Application subclass.
        EvtUserRepository rep = EvtUserRepository.instance((Digivents)ctx.getApplicationContext());

        // Online, the full exported list replaces the repository (cleared, set, saved); offline,
        // the previously saved copy is loaded instead, so the repository holds data either way.
        if (IoUtils.isNetworkConnected(ctx)) {

            String cookie = ((Digivents)ctx.getApplicationContext()).getPrefHelper().authCookie();
            Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", cookie);

            List<EvtUser> users = ExportGateway.export(((Digivents)ctx.getApplicationContext()), EvtUser.class, headers, null);
            rep.clear();
            rep.setData(users);
            rep.save();
        }
        else
            rep.load();
    }
}
