/*
 * Fills an agenda list with one row per appointment, showing its times, title, plain-text body,
 * attached objects and a calendar icon. The icon toggles the session in the device calendar and,
 * for a logged-in user, in the personal agenda kept by the application data and a web service.
 * getView builds each row once per position and keeps it in the views cache instead of recycling
 * convertView. The filter replaces the shown list and empties that cache, because cached rows are
 * tied to positions. handleCalendar reads the icon's tag, which getView sets, to decide whether a
 * tap adds or removes, and object taps and image results are posted through the shared Handler.
 */
package com.raltalix.digivents.ui.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.digivents.CalendarUtils;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.AgendaActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.LoginActivity;
import com.raltalix.digivents.activities.MediaActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.activities.SigninActivity;
import com.raltalix.digivents.application.services.DigiventsService;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.DigiventsQuery;
import com.raltalix.digivents.domain.models.DigiventsQueryResult;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserAgenda;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.synchro.PositionPreserveMap;
import com.raltalix.digivents.ui.components.DigiventsQueryCallback;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Response;

public class AgendaListContentAdapter extends ArrayAdapter<Appuntamento> {
	private Digivents digivents;
	/**
	 * data is a private copy of the initial list and serves as the unfiltered source for the
	 * filter. filtered is the very list passed in, which the superclass also holds, so clearing or
	 * refilling it changes what ArrayAdapter sees too.
	 */
	private List<Appuntamento> data, filtered;
	
	private int layoutId;
	private LayoutInflater inflater;
	/**
	 * Finished rows keyed by position. getView returns a cached row unchanged, so each position is
	 * built once until the filter or a failed image load removes it.
	 */
	private SparseArray<View> views;
	
	private AgendaActivity act;
	private Handler handler;
	private SimpleDateFormat      timeFormat;
	private EvtUser evtUser;


	public AgendaListContentAdapter(Digivents digivents, int textViewResourceId, List<Appuntamento> data, AgendaActivity act, Handler handler){
		super(digivents, textViewResourceId, data);
		this.digivents = digivents;		
		
		this.data = new ArrayList<Appuntamento>();
		this.data.addAll(data);
		filtered = data;
		layoutId = textViewResourceId;

		this.act = act;
		this.handler = handler;

		views = new SparseArray<View>();
		inflater = LayoutInflater.from(digivents);
		// Locale-dependent time format from the device settings, used for the start and end
		// labels.
		timeFormat    = (SimpleDateFormat) DateFormat.getTimeFormat(digivents);
		// User whose fields replace the [[...]] placeholders found in body text.
		evtUser = digivents.getApplicationData().USER_FULL();
	}

	
	/**
	 * Adds the session to the device calendar after shifting its times into the event's time zone,
	 * and shows a toast when the insert returns a positive value.
	 */
	private void addSessionToDeviceCalendar(final Appuntamento appuntamento, String titolo) throws Exception {
		Date startDate = appuntamento.getDataOra().getTime();
		Date endDate = appuntamento.getDataOraFine().getTime();

		// Times are first printed as wall-clock strings in the device zone, then parsed back in
		// the event's IANA zone, so the same clock time is read as event-local: 10:00 on the
		// device becomes 10:00 in the event zone.
		SimpleDateFormat sdfLocale = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String strStartDate = sdfLocale.format(startDate);
		String strEndDate = sdfLocale.format(endDate);
		sdfLocale.setTimeZone(TimeZone.getTimeZone(digivents.getApplicationData().evento().getTimeZoneIANADefault()));
		endDate = sdfLocale.parse(strEndDate);
		startDate = sdfLocale.parse(strStartDate);
		
		Calendar end = Calendar.getInstance();
		end.setTime(endDate);
		// An end in the year 2000 or earlier is treated as unset and replaced by start plus five
		// minutes, e.g. a start of 09:30 gives an end of 09:35.
		if(endDate == null || end.get(Calendar.YEAR) <= 2000) {
			end.setTime(startDate);
			end.add(Calendar.MINUTE, 5);
			endDate = end.getTime();
		}
	
		long ed = endDate.getTime(), sd = startDate.getTime();
		String s = ( (appuntamento.getTesto() == null) ? "" : appuntamento.getTesto() );

		// The description is the body HTML reduced to plain text, and the event zone is passed on
		// together with the millisecond times.
		if(CalendarUtils.pushAppointmentsToCalender(act, titolo, Html.fromHtml(s).toString(), "", 1, sd, ed, false, false, sdfLocale.getTimeZone()) > 0){
			Utility.showToast(act, titolo + " " + act.getString(R.string.added_to_calendar));
		}			
	}
	
	
	/**
	 * Removes the device calendar entry found by start time. When no entry id above zero is found,
	 * nothing happens, not even a toast.
	 */
	private void removeSessionFromDeviceCalendar(final Appuntamento appuntamento, String titolo) throws Exception {
		long ii = findSessionInCalendar(appuntamento);
		if(ii > 0){
			CalendarUtils.deleteCalendarEntry(act, ii);
			Utility.showToast(act, titolo + " " + act.getString(R.string.removed_from_calendar));
		}			
	}
	

	/**
	 * Looks up the device calendar entry by start time only, using the same device-zone to
	 * event-zone shift as addSessionToDeviceCalendar so both compute the same millis. Every caller
	 * reads a result above zero as an existing entry id.
	 */
	private long findSessionInCalendar(final Appuntamento appuntamento) throws Exception {
		Date startDate = appuntamento.getDataOra().getTime();
		SimpleDateFormat sdfLocale = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String strStartDate = sdfLocale.format(startDate);
		String timeZoneId = digivents.getApplicationData().evento().getTimeZoneIANADefault();
		sdfLocale.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		startDate = sdfLocale.parse(strStartDate);
		return CalendarUtils.findEventInCalendarByStartDate(act, startDate.getTime());
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A cached row is returned as is, so everything below runs once per position.
		View view = views.get(position);
		
		if(view == null){
			try{
				view = inflater.inflate(layoutId, parent, false);
				final Appuntamento appuntamento = getItem(position);				
				
				
				final TextView tvOra     = (TextView) view.findViewById(R.id.tvOraAgenda);
				final TextView tvOraFine = (TextView) view.findViewById(R.id.tvOraFineAgenda);				

				// Time labels are filled only for timed appointments. The end label appears only
				// when the end is strictly after the start, so an end equal to the start shows a
				// single time.
				if(appuntamento.isMostraOra()){
					tvOra.setText(timeFormat.format(appuntamento.getDataOra().getTime()));
					tvOra.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

					if(appuntamento.getDataOraFine().after(appuntamento.getDataOra())){
						tvOraFine.setText(" - " + timeFormat.format(appuntamento.getDataOraFine().getTime()));
						tvOraFine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					}else{
						tvOraFine.setVisibility(View.GONE); 
					}
				}

				TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitoloAgenda);
				if(appuntamento.getTitolo() != null && appuntamento.getTitolo().trim().length() > 0){
					tvTitolo.setText(appuntamento.getTitolo());
					tvTitolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				}else{
					tvTitolo.setVisibility(View.GONE);
				}

				TextView tvTesto = (TextView) view.findViewById(R.id.tvTestoAgenda);
				if(appuntamento.getTesto() != null && appuntamento.getTesto().trim().length() > 0){
					// Body HTML is reduced to plain text and a leftover font import line is cut
					// out. User placeholders are replaced only when both [[ and ]] appear.
					String text = Html.fromHtml(appuntamento.getTesto()).toString();
					text= text.replace("@import url('https://fonts.googleapis.com/css?family=Ubuntu');", "");
					if(text.contains("[[")&&text.contains("]]"))
						text = Utility.replaceUserVars(getContext(), evtUser, text);
					tvTesto.setText(text);
					tvTesto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				}else{
					tvTesto.setVisibility(View.GONE);
				}

				LinearLayout layoutOraAgenda = (LinearLayout)view.findViewById(R.id.layout_ora_agenda);
				// The time strip is hidden when both labels are empty after trimming.
				String testoOra = tvOra.getText().toString().trim() + tvOraFine.getText().toString().trim();
				if(testoOra.isEmpty()){
					layoutOraAgenda.setVisibility(View.GONE);
				}
					
				final TextAwesome iv = (TextAwesome) view.findViewById(R.id.ivEventoCalendario);
				//controllo se l'evento e' gia' in calendario

				if(appuntamento.isMostraOra()){
					// For a logged-in user the icon state comes from the personal agenda through
					// an asynchronous count query; otherwise it comes from the device calendar
					// synchronously.
					if(digivents.getApplicationData().ID_USER() > 0){
						DigiventsQuery query = new DigiventsQuery(digivents);
						query.setFields("count(*) as count");
						query.setTable("my_agenda_view");
						query.setWhere("id_object = " + appuntamento.getId() + " and id_evt_user = " + digivents.getApplicationData().ID_USER());
						query.executeInBackground(new DigiventsQueryCallback() {							
							@Override
							public void onComplete(DigiventsQueryResult result) {
								long count = 0;
								if(result.size() > 0){
									// The count is read as a Double and rounded, so a result of
									// 1.0 becomes 1.
									count = Math.round( (Double) result.get(0).get("count") );
								}
								// The tag mirrors the icon text: handleCalendar compares it with
								// the two string resource ids to choose between adding and
								// removing.
								if(count > 0) {
									iv.setText(R.string.fa_calendar_minus_o);
									iv.setTag(R.string.fa_calendar_minus_o);
						    	}else{
						    		iv.setText(R.string.fa_calendar_plus_o);
						    		iv.setTag(R.string.fa_calendar_plus_o);
						    	}
								iv.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onError(Exception e) {
								// If the query fails, the icon stays hidden and offers no add or
								// remove action.
								iv.setVisibility(View.GONE);
							}
						});					
					}else{
						try {
							if(findSessionInCalendar(appuntamento) > 0){
								iv.setText(R.string.fa_calendar_minus_o);
								iv.setTag(R.string.fa_calendar_minus_o);
							}else{
								iv.setText(R.string.fa_calendar_plus_o);
								iv.setTag(R.string.fa_calendar_plus_o);
							}
							iv.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				}else{
					// Untimed appointments never show the icon, though the touch listener below is
					// still attached.
					iv.setVisibility(View.GONE);
				}
				
				iv.setClickable(true);
				
				iv.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						boolean res = false;
						switch(motionEvent.getAction()){
							// Only ACTION_UP triggers the toggle and consumes the event; every
							// other action returns false.
							case MotionEvent.ACTION_UP:
								handleCalendar(iv, appuntamento);
								res = true;
								break;
						}
						return res;
					}
					
				});
									
				List<Map<String, Object>> oggetti = appuntamento.getOggetti();
				final LinearLayout llOggetti = (LinearLayout) view.findViewById(R.id.llOggettiAgenda);
				
				// Each non-null object map gets its own inflated row inside llOggetti.
				if(oggetti.isEmpty()){
					llOggetti.setVisibility(View.GONE);
				}else{				
					for(final Map<String, Object> oggetto : oggetti){
						if(oggetto != null){
							// The Id entry must be a Long. It becomes the IdOggetto extra when the
							// object opens in OggettoActivity.
							final long id = (Long) oggetto.get("Id");
							final View rlOggetto = inflater.inflate(R.layout.com_raltalix_oggetto_agenda, parent, false);
							Drawable gdCella = ThemeSettings.Cell.getBackgroundDrawableDark(digivents);			
							if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
								rlOggetto.setBackground(gdCella);
							}else{
								rlOggetto.setBackgroundDrawable(gdCella);
							}
							
							llOggetti.addView(rlOggetto);			
							
							// Padding of 5 dp and vertical margins of 2.5 dp are converted to
							// pixels with the screen density, e.g. a density of 2.0 gives 10 px
							// and 5 px.
							int padding = Math.round(5.0f * Utility.getDensity(act));			
							int margin = Math.round(2.5f * Utility.getDensity(act));
							// The cast relies on addView having given the row LinearLayout params,
							// so this step must stay after addView.
							LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) rlOggetto.getLayoutParams();
							rlp.setMargins(0, margin, 0, margin);
							rlOggetto.setLayoutParams(rlp);
							rlOggetto.setPadding(padding, padding, padding, padding);
							
							rlOggetto.setOnTouchListener(new View.OnTouchListener() {					
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// The row consumes every touch except ACTION_MOVE, which
									// returns false. ACTION_CANCEL is consumed without opening
									// anything.
									boolean abortOnTrue = true;
									if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()){
										if(MotionEvent.ACTION_UP == event.getAction()){
											// Clearing the background on release gives brief press
											// feedback. The posted runnable restores it before
											// choosing the screen to open.
											rlOggetto.setBackgroundDrawable(null);
											handler.post(new Runnable() {
												@SuppressWarnings("deprecation")
												@Override
												public void run() {										
													rlOggetto.setBackgroundDrawable(gdCella);
													TipoOggetto to = null;
													if (oggetto.containsKey("IdTipoOggetto"))
													{
														String strIdTipoOggetto = oggetto.get("IdTipoOggetto").toString(); 
														 to = digivents.getApplicationData().findTipoOggetto(Long.parseLong(strIdTipoOggetto));	
													}
													Intent i = null;
													// Objects whose type has a tag are routed by tag or
													// by base type; all other objects open in
													// OggettoActivity with their id.
													if (to != null && to.getTag() != null) {
														// Web-module tags open the object's Url in
														// HtmlActivity only when the map has a Url entry.
														// Without one, they fall through to the base-type
														// checks.
														if ((to.getTag().equalsIgnoreCase("SURVEY")
																|| to.getTag().equalsIgnoreCase("SEND_QUESTIONS")
																|| to.getTag().equalsIgnoreCase("BOOKING_SESSION")
																|| to.getTag().equalsIgnoreCase("INSTANT_POLL")
																|| to.getTag().equalsIgnoreCase("MODULO WEB"))
																&& oggetto.containsKey("Url")) {
															// When the type needs login and no user is logged
															// in, a login screen opens instead, carrying
															// HtmlActivity's class name as clazz. SigninActivity
															// is used when QR code login, social login or new
															// users is enabled; LoginActivity is used only when
															// all three are off.
															if (to.isRichiedeLogin() && digivents.getApplicationData().ID_USER() <= 0) {
																if (!digivents.getConfigConstants().USE_QRCODE_LOGIN
																		&& !digivents.getConfigConstants().USE_SOCIAL_LOGIN
																		&& !digivents.getConfigConstants().ALLOW_NEW_USER) {
																	i = new Intent(getContext(), LoginActivity.class);
																} else {
																	i = new Intent(getContext(), SigninActivity.class);
																}
																i.putExtra("clazz", com.raltalix.digivents.activities.HtmlActivity.class.getName());
															} else {
																i = new Intent(rlOggetto.getContext(), com.raltalix.digivents.activities.HtmlActivity.class);
															}
															i.putExtra("url", oggetto.get("Url").toString());
															String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
															i.putExtra("TOOLBAR_POSITION", param);
															param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
															i.putExtra("BACK_BUTTON_VISIBLE", param);
															i.putExtra("MOSTRA_HEADER", to.isMostraHeader());
															// Every web-module tag except MODULO WEB hides the
															// HTML toolbar.
															boolean hideHTMLToolBar =
																	to.getTag().equalsIgnoreCase("SURVEY") ||
																			to.getTag().equalsIgnoreCase("SEND_QUESTIONS") ||
																			to.getTag().equalsIgnoreCase("BOOKING_SESSION") ||
																			to.getTag().equalsIgnoreCase("INSTANT_POLL");
															i.putExtra("HIDE_HTML_TOOLBAR",  hideHTMLToolBar);
														} else if("Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
															i = new Intent(act, MediaActivity.class);
															i.putExtra(MediaActivity.TITOLO, to.getNomeTipoOggetto());
															i.putExtra(MediaActivity.ID_PARENT, 0L);															
														} else if("Link Repository".equalsIgnoreCase(to.getTipoBaseTipoOggetto())) {
															// The folder path is taken from the first object of
															// the type, trying the three key names in turn and
															// falling back to an empty string.
															i = new Intent(act, MediaActivity.class);
															//Recupera il path con nome diverso a seconda dell'attributo presente
															i.putExtra("_MEDIA_PATH_", (to.getOggetti().get(0).get("Link Cartella") != null ? (String) to.getOggetti().get(0).get("Link Cartella") : 
																																					to.getOggetti().get(0).get("Folder Link") != null ? (String) to.getOggetti().get(0).get("Folder Link") : 
																																						to.getOggetti().get(0).get("Link Carpeta") != null ? (String) to.getOggetti().get(0).get("Link Carpeta") : 
																																									""));
														} else {
															i = new Intent(rlOggetto.getContext(), OggettoActivity.class);
															i.putExtra("IdOggetto", id);
														}
													}else{
														i = new Intent(rlOggetto.getContext(), OggettoActivity.class);
														i.putExtra("IdOggetto", id);													
													}								
													
													if(i != null) act.startActivity(i);
												}
											});
										}
									}else if(MotionEvent.ACTION_MOVE == event.getAction()){
										abortOnTrue = false;
									}
									return abortOnTrue;
								}
							});
							
							
							// Keys that have a matching @@titolo entry are put into the map first,
							// then every remaining key is added once, skipping keys already
							// present.
							Map<String, Object> tmp = new PositionPreserveMap<String, Object>();							
							for(String key : oggetto.keySet()){							
								if(oggetto.containsKey(key + "@@titolo")){
									tmp.put(key, oggetto.get(key));
								}
							}
							
							for(String key : oggetto.keySet()){
								if(!tmp.containsKey(key)) tmp.put(key, oggetto.get(key));
							}
							
							final Map<String, Object> map = tmp;
							//inserisco le chiavi dell'oggetto con il valore immagine nella relativa posizione
							final LinearLayout ll = (LinearLayout) rlOggetto.findViewById(R.id.llDynamicRow);
							final ImageView ivDinamicRow = (ImageView) rlOggetto.findViewById(R.id.ivDinamicRow);

							// The image stays hidden unless an IMMAGINE preview key is found
							// below.
							ivDinamicRow.setVisibility(View.GONE);
							(rlOggetto.findViewById(R.id.ivDinamicRow)).setVisibility(View.GONE);
							// A non-empty repoTitle marks an object of a tagged type that carries
							// one of the folder-link keys. Such an object shows only its type name
							// as the title and skips the field loop.
							String repoTitle = "";
							TipoOggetto to = null;
							if (oggetto.containsKey("IdTipoOggetto"))
							{
								String strIdTipoOggetto = oggetto.get("IdTipoOggetto").toString();
								to = digivents.getApplicationData().findTipoOggetto(Long.parseLong(strIdTipoOggetto));
							}
							if (to != null && to.getTag() != null) {
								for(String key : oggetto.keySet()){
									if ("Link Cartella".equalsIgnoreCase(key) ||
											"Folder Link".equalsIgnoreCase(key) ||
											"Link Carpeta".equalsIgnoreCase(key) ) {
										repoTitle = to.getNomeTipoOggetto();
										break;
									}
								}

							}
							// continue moves on to the next object, so this row gets no preview
							// fields.
							if (!repoTitle.isEmpty()){

								TextView tv = new TextView(view.getContext());
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.gravity = Gravity.CENTER_VERTICAL;
								// A 5 dp right margin separates labels placed in the same row.
								lp.rightMargin = (int) (5.0 * Utility.getDensity(null));
								tv.setLayoutParams(lp);
								tv.setText(repoTitle);

								tv.setTextAppearance(view.getContext(), R.style.FontTextLista);

								((LinearLayout)rlOggetto.findViewById(R.id.llDynamicRowTitle)).addView(tv);

								continue;
							}

							//Layout per le sessioni booking
							if (to != null && "BOOKING_SESSION".equalsIgnoreCase(to.getTag())){
								if (((RelativeLayout.LayoutParams)ll.getLayoutParams()) == null){
									RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									ll.setGravity(Gravity.CENTER_VERTICAL);
									lp.addRule(RelativeLayout.CENTER_VERTICAL);
									ll.setLayoutParams(lp);
								}

								TextView tv = new TextView(view.getContext());
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								lp.gravity = Gravity.CENTER_VERTICAL;
								lp.rightMargin = (int) (5.0 * Utility.getDensity(null));
								tv.setLayoutParams(lp);
								String text = to.getNomeTipoOggetto();

								tv.setText(text);

								tv.setTextAppearance(view.getContext(), R.style.FontTextLista);

								((LinearLayout)rlOggetto.findViewById(R.id.llDynamicRowTitle)).addView(tv);

								continue;
							}

							
							// Only keys with an @@preview companion are shown; Id, type keys,
							// helper keys containing @@ and keys flagged @@invisible are skipped.
							// For example, Nome, Nome@@preview and Nome@@titolo give one title
							// label holding the value of Nome.
							for(String key : map.keySet()){
								if(key.equals("Id") || key.contains("IdTipoOggetto") || key.contains("@@") || map.keySet().contains(key + "@@invisible")) continue;
								
								if(map.keySet().contains(key + "@@preview")){
									
									if (((RelativeLayout.LayoutParams)ll.getLayoutParams()) == null){
										RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
																															RelativeLayout.LayoutParams.WRAP_CONTENT);
										ll.setGravity(Gravity.CENTER_VERTICAL);
										lp.addRule(RelativeLayout.CENTER_VERTICAL);
										ll.setLayoutParams(lp);
									}
									
									// @@type selects the rendering: IMMAGINE loads an image, DATA
									// formats a Date, and any other value or none prints
									// toString().
									String type = (String) map.get(key + "@@type");
									if("IMMAGINE".equalsIgnoreCase(type)){
										ivDinamicRow.setVisibility(View.VISIBLE);
										(rlOggetto.findViewById(R.id.ivDinamicRow)).setVisibility(View.VISIBLE);
										
										final View row = view;
										final int pos = position;
										//Gestisco l'immagine in un thread parallelo per non rallentare il rendering
										new Thread(new Runnable() {											
											@Override
											public void run() {
												// The drawable is decoded off the main thread and
												// set through the handler. On any Throwable,
												// including out-of-memory errors, the cached row is
												// dropped if it is still the one at that position,
												// so the next getView builds it again.
												try {
													final Drawable drw = Utility.createDrawable((Digivents) getContext().getApplicationContext(), map.get(key).toString(), 1);
													handler.post(new Runnable() {
														@Override
														public void run() {
															ivDinamicRow.setImageDrawable(drw);
														}
													});
												} catch (final Throwable e) {
													e.printStackTrace();
													System.gc();
													handler.post(new Runnable() {
														@Override
														public void run() {
															if(views.get(pos) == row) views.remove(pos);
														}
													});
												}												
											}
										}).start();
										
										continue;
									}
										
									TextView tv = new TextView(view.getContext());
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
																                                 LinearLayout.LayoutParams.WRAP_CONTENT);
									lp.gravity = Gravity.CENTER_VERTICAL;
									lp.rightMargin = (int) (5.0 * Utility.getDensity(null));
									tv.setLayoutParams(lp);
									
									
									String text = map.get(key).toString();
									
									if("DATA".equalsIgnoreCase(type)){
										// DATA values must be Date objects; they are printed with
										// the device's date format.
										text = DateFormat.getDateFormat(view.getContext()).format( (Date) map.get(key) );
									}
									
									tv.setText(text);
									
									// Keys with @@titolo go to the title row in list style; all
									// other keys go to the subtitle row in plain text style.
									if(map.containsKey(key + "@@titolo")){
										tv.setTextAppearance(view.getContext(), R.style.FontTextLista);
										((LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle)).addView(tv);
									}else{
										tv.setTextAppearance(view.getContext(), R.style.FontText);
										((LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowSubtitle)).addView(tv);
									}									
								}
							}
						}
					}
				}
				// The theme supplies the cell background and text colour applied to the whole row.
				Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(digivents);			
				
				view.setBackground(gd);
				
				Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor(digivents));
				
				// The row is cached only at this point. An exception thrown earlier leaves no
				// entry, so the next getView for that position tries again.
				views.put(position, view);
				
				// For event 302, both the calendar icon and the detail arrow are hidden.
				if(digivents.getApplicationData().ID_EVENTO() == 302){
					iv.setVisibility(View.GONE);
					view.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
				}			
				
				String body = null;
				// The detail arrow stays only when the detail's plain text is longer than five
				// characters after trimming; e.g. "Info" (4 characters) hides it.
				if(appuntamento.getDettaglio() != null && (Html.fromHtml(appuntamento.getDettaglio()).toString()).trim().length() > 5){
					body = appuntamento.getDettaglio().trim();
				}
				
				if(body == null){
					view.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
				}

				Utility.setViewGroupTextColor((ViewGroup) view, ThemeSettings.Cell.textColor(digivents));
				
				// Event 426 gets a fixed colour for the calendar icon.
				if(digivents.getApplicationData().ID_EVENTO() == 426){
					iv.setTextColor(Color.parseColor("#f15a2f"));
				}
			}catch(Exception eee){				
				// Any failure while building returns an empty View, so the list can keep drawing
				// the other rows.
				eee.printStackTrace();
				StringWriter sw = new StringWriter();
				eee.printStackTrace(new PrintWriter(sw));
				view = new View(act);
			}			
		}
		
		return view;
	}


	/**
	 * Toggles a session according to the icon's tag. Plus adds and minus removes, in the device
	 * calendar and, for a logged-in user, in the personal agenda.
	 */
	private void handleCalendar(final TextAwesome iv, final Appuntamento appuntamento) {
		try{
			String titolo = appuntamento.getTitolo();
			// With no usable title, the body's plain text is used as the calendar title and in the
			// toast.
			if(titolo == null || titolo.trim().length() == 0){
				titolo = Html.fromHtml(appuntamento.getTesto()).toString();
			}
			final String titolo2 = titolo;			
			
			if (((int) iv.getTag() == R.string.fa_calendar_plus_o)){ 
				// The device calendar step asks for confirmation only when no entry exists yet.
				// show() returns at once, so the personal agenda step below runs without waiting
				// for the answer.
				if(findSessionInCalendar(appuntamento) <= 0){
					new AlertDialog.Builder(act)
					.setTitle(R.string.app_name)
	    			.setMessage(R.string.add_event_device_calendar)
	    			.setCancelable(true)
	    			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
	    	        {
	    	            @Override
	    	            public void onClick(DialogInterface dialog, int which)
	    	            {
			    			// Adding happens only when checkPermissions returns true; otherwise
			    			// this tap has no calendar effect.
			    			boolean hasPermission = Utility.checkPermissions(act, AgendaActivity.REQUEST_PERMISSION_READ_WRITE_CALENDAR, android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
			    			
			    			if(hasPermission){
								try {
									addSessionToDeviceCalendar(appuntamento, titolo2);
								    if ((int) iv.getTag() != R.string.fa_calendar_minus_o) {
										act.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												iv.setText(R.string.fa_calendar_minus_o);
												iv.setTag(R.string.fa_calendar_minus_o);
											}
										});
								    }
	    						} catch (Exception e) { 
									e.printStackTrace(); 
								}
			    			}
	    	            }
	    	        })
	    	        .setNegativeButton(android.R.string.no, null)
	    	        .show();
				}
					
				if (digivents.getApplicationData().ID_USER() > 0){			
					// A session already in the local personal agenda is left alone, so repeated
					// taps add it only once.
					if (digivents.getApplicationData().findSessionInMyAgenda(appuntamento.getId()) == null){
						MyAgendaView session = digivents.getApplicationData().addSessionToMyAgenda(appuntamento);			
						// The web service is called only when the local add returned a session and
						// the network is connected, and only then does the icon switch to minus.
						if(session != null && IoUtils.isNetworkConnected(getContext())) {
							final EvtUserAgenda evtUserAgenda = new EvtUserAgenda();
							evtUserAgenda.setIdAgenda(session.getIdObject());
							evtUserAgenda.setIdEvtUser(session.getIdUtente());
							evtUserAgenda.setIdTipoMyAgenda(session.getTypeMyAgenda());
							evtUserAgenda.setNote("");
	
							//Call ws
							new Thread(new Runnable() {
								@Override
								public void run() {						
									// The request runs synchronously on its own thread,
									// authenticated with the stored AUTH_COOKIE. An IOException is
									// only printed, and the local agenda keeps the session either
									// way.
									String cookie = Utility.loadUserPreference(act, "AUTH_COOKIE");
									DigiventsService apiService = ServiceFactory.getService();
									Call<EvtUserAgenda> call = apiService.saveSessionToMyAgenda(cookie, evtUserAgenda);
									try {
										Response<EvtUserAgenda> res = call.execute();
										res.body();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}).start();
	
							if ((int) iv.getTag() != R.string.fa_calendar_minus_o){
								act.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										iv.setText(R.string.fa_calendar_minus_o);
										iv.setTag(R.string.fa_calendar_minus_o);
									}
								});
							}
						}
					}
				}
			}else{
				// Removal tries the device calendar and the personal agenda independently. The
				// icon returns to plus if either of them removed something.
				if ((int) iv.getTag() == R.string.fa_calendar_minus_o){
					boolean removed = false;
					if(findSessionInCalendar(appuntamento) > 0){
						removeSessionFromDeviceCalendar(appuntamento, titolo2);
						removed = true;
					}
					
					if (digivents.getApplicationData().ID_USER() > 0){
						if (digivents.getApplicationData().removeSessionFromMyAgenda(appuntamento.getId())){
							final long sessionId = appuntamento.getId();
							
							//CALL WS
							new Thread(new Runnable() {								
								@Override
								public void run() {
									DigiventsService apiService = ServiceFactory.getService();
									// The remove call sends the cookie, the session id and the
									// current user id. Like the add, it runs on a separate thread,
									// and its response is not acted on.
									Call<ServiceResponse<Object>> call = apiService.removeSessionFromMyAgenda(Utility.loadUserPreference(act, "AUTH_COOKIE"), sessionId, digivents.getApplicationData().ID_USER());
									try {
										Response<ServiceResponse<Object>> response = call.execute();
										ServiceResponse<Object> response1 = response.body();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}).start();
							
							removed = true;
						}
					}
					
					if(removed){
						act.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								iv.setText(R.string.fa_calendar_plus_o);
								iv.setTag(R.string.fa_calendar_plus_o);
							}
						});
					}
				}
			}		
		}catch(Throwable t){
			// Any Throwable from the steps above is printed and ends the tap with no further
			// change.
			t.printStackTrace();	
		}
	}
	

	@Override
	public int getCount() {
		// Count and items come from filtered, which the filter refills.
		return filtered.size();
	}
	

	@Override
	public Appuntamento getItem(int position) {
		return filtered.get(position);
	}
	
	
	@Override
	public Filter getFilter() {
		return new Filter(){
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// A null constraint returns results with no values, which publishResults turns
				// into an empty list. An empty constraint restores every appointment from data.
				FilterResults fr = new FilterResults();
				if(constraint != null) {
					List<Appuntamento> res = new ArrayList<Appuntamento>();
					if(constraint.length() == 0){
						res = data;
					}else{					
						for(Appuntamento e : data){
							
							// The match is case-insensitive after Utility.stripAccent on both
							// sides and checks title or body, e.g. "keynote" matches a title
							// "Opening Keynote".
							String strContains = Utility.stripAccent(constraint.toString());
							String str1 = Utility.stripAccent(e.getTitolo());
							String str2 = Utility.stripAccent(e.getTesto());
							if(str1.toLowerCase().contains(strContains.toLowerCase()) ||
									str2.toLowerCase().contains(strContains.toLowerCase())){
								res.add(e);
							}						
						}
					}
					
					fr.count = res.size();
					fr.values = res;
				}
				return fr;
			}


			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				List<Appuntamento> res = (List<Appuntamento>) results.values;				
				// filtered is also the superclass list, so it is emptied both directly and through
				// clear() before being refilled from res.
				filtered.clear();
				clear();
				// le righe in cache sono legate alla posizione, che cambia col filtro
				views.clear();
				if(res != null && res.size() > 0){
					filtered.addAll(res);
				}
				// Tells the list to ask for rows again; with the cache emptied, every visible
				// position is rebuilt.
				notifyDataSetChanged();				
			}					
		};
	}
}
