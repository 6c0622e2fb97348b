/*
 * Shows one message on screen, with the subject in a TextView and the body wrapped in an HTML page
 * inside a WebView. onStart picks the source. With a message_ID extra, the push message is fetched
 * through the push provider and formatted by readAndFormatMessage. Otherwise subject, body and
 * extra text come straight from the intent, and the screen may then add an appointment rating view
 * or forward a beacon message to the server on a worker thread. The intent extras are the state
 * read by every method, and link taps inside the body are routed by CustomWebClient to mail, SMS,
 * QR capture, PDF, profile, media, in-app browser or deep-link handling.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.DigiventsApiService;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.domain.models.BeaconPushMessage;
import com.raltalix.digivents.domain.models.BeaconPushMessageResponse;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.RatingView;
import com.raltalix.digivents.ui.components.StatsManager;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import retrofit2.Call;

public class MessaggioActivity extends DeaActivity {

	/**
	 * The four views are bound in onCreate, which runs before onStart, so onStart and loadMessage
	 * can use them directly.
	 */
	private TextView tvSubject;
	private WebView mWebView;
	private TextView tvApri;
	private TextView tvExtra;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_messaggio);
		
		tvSubject = (TextView) findViewById(R.id.tvSubject);
		mWebView = (WebView) findViewById(R.id.tvBody);
		tvApri = (TextView) findViewById(R.id.tvApri);
		tvExtra = (TextView) findViewById(R.id.tvExtra);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// On the message_ID path the body arrives later from the push provider, so EXTRA_DATA,
		// appointment and beacon handling are all skipped and tvExtra keeps its layout visibility.
		if(getIntent().hasExtra("message_ID"))
		{
			//push messaggio letto from push-background-download
			downloadPushMessage();
		}
		else
		{
			String title = getIntent().getStringExtra("subject");
			// The subject may carry HTML markup, so it is reduced to plain text because tvSubject
			// shows text, not markup.
			title = Html.fromHtml(title).toString();
			String message = getIntent().getStringExtra("body");
			
			String datiExtra1 = getIntent().getStringExtra("EXTRA_DATA");
			if (datiExtra1 != null && !datiExtra1.isEmpty()) {
                tvExtra.setText(datiExtra1);
                tvExtra.setVisibility(View.VISIBLE);
            } else
			{
                tvExtra.setVisibility(View.GONE);
			}
			
			loadMessage(title, message);
			
			// An appointment id takes precedence, and the beacon branch runs only when no
			// idAppuntamento extra is present.
			if(getIntent().hasExtra("idAppuntamento"))
			{
				appuntamento();
			}
			else if(getIntent().hasExtra("beacon_id"))
			{
				beaconMessage();
			}
		}
	}

	private void downloadPushMessage() {
		long messageId = getIntent().getLongExtra("message_ID", 0);		
		
		// The callback builds the body with its sent/read footer through readAndFormatMessage,
		// which also marks an unread message as read, and then fills the views.
		getDigiventsContext().getPushProvider().getPushMessageAsync(messageId, new AsyncCallback<PushMessage>(){

			@Override
			public void done(PushMessage pushMessage) {
				
				String text = readAndFormatMessage(MessaggioActivity.this, pushMessage);
				loadMessage(pushMessage.getSubject(), text);
			}
			
		});
	}
	
	private void beaconMessage()
	{
		// Only when send_required is true is the notification removed and the message posted to
		// the server. Otherwise opening a beacon message does nothing extra.
		boolean sendRequired = getIntent().getBooleanExtra("send_required", false);
		if(sendRequired)
		{
			int notificationId = getIntent().getIntExtra("notification_id", 0);
			Utility.deleteNotification(getDigiventsContext(), notificationId);	
		
			// call.execute() blocks until the server answers, so the request runs on a new thread
			// rather than the UI thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {		
					if(IoUtils.isNetworkConnected(MessaggioActivity.this))
					{	
						EvtUser ut = getDigiventsContext().getApplicationData().USER_FULL();

						// A user with a non-empty group list is required, and the message goes
						// only to the first comma-separated group. For example, groups "12,40"
						// give the channel "GROUP_12".
						if(ut!=null && ut.getGroups() != null && !ut.getGroups().isEmpty())
						{
							String title = getIntent().getStringExtra("subject");							
							
							String[] groups = ut.getGroups().split(",");
							String utGroup = "GROUP_" + groups[0];
							
							BeaconPushMessage bpm = new BeaconPushMessage();
							bpm.addChannel(utGroup);
							bpm.setSubject(title);
							bpm.setText(getIntent().getStringExtra("body"));
							bpm.setBeacon_ID(getIntent().getLongExtra("beacon_id", 0));
                            DigiventsApiService ps = ServiceFactory.getApiService();
                            // The arguments are the event id, the user id, the language, 0 and the
                            // message. The outcome is only logged, and neither a rejected response
                            // nor an exception is retried.
                            Call<BeaconPushMessageResponse> call = ps.sendPush(getDigiventsContext().getApplicationData().ID_EVENTO(), ut.getId(), getDigiventsContext().getApplicationData().LINGUA, 0, bpm);
                            try {
                                if(!call.execute().isSuccessful())
                                    Log.w("MessaggioActivity", "Beacon push request was not accepted by the server");
                            }catch (Exception e){
                                Log.e("MessaggioActivity", "Beacon push request failed", e);
                            }

						}
					}
				}
			}).start();
			
		}
	}
	
	private void appuntamento()
	{
		long idApp = getIntent().getLongExtra("idAppuntamento", 0);
		// A missing extra reads as 0, so only a positive id adds the rating view.
		if(idApp>0)
		{
			// The rating view is appended as the last child of llMessaggio, below the message.
			RatingView rv = new RatingView(this,idApp,StatsManager.StatsType.AGENDA);
			ViewGroup vg = (ViewGroup)findViewById(R.id.llMessaggio);
			vg.addView(rv);
		}
	}
	
	private void loadMessage(String title, String text)
	{
		// A null body is treated as empty, and the else branch below then hides the WebView.
		if(text==null) text="";
		
		tvSubject.setText(title);
		tvSubject.setTextColor(ThemeSettings.textColorDefault(getDigiventsContext()));

        if(!text.isEmpty())
        {
            Evento evt = getDigiventsContext().getApplicationData().evento();
            String fontColor = evt.getFontColor();
            String cellFontColor = evt.getCellFontColor();
            // An empty cell font colour falls back to the event font colour, and the result
            // becomes the CSS colour of the body text.
            if(cellFontColor.isEmpty())
                cellFontColor = fontColor;
            text = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                    + "<html>"
                    + "	<head>"
                    + "       <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />"
                    + "       <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3\">"
                    + "		<style>"
                    + "       @font-face {"
                    + "           font-family: 'MyHelvetica';"
                    + "              src: url('Helvetica.ttf');"
                    + "           }"
                    + "			body {"
                    + "               font-family: 'MyHelvetica';"
                    + "				color:"+cellFontColor + ";"
                    + "			}"
                    + "			.data-messaggio {"
                    + "               font-size: 11px;"
                    + "			}"
                    + "		</style>"
                    + "	</head>"
                    + "	<body>"+text+"</body></html>";
            mWebView.loadDataWithBaseURL("file:///android_asset/",text,"text/html", "utf-8","");
            // The background is made transparent so the themed cell drawable set further down
            // shows through.
            mWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            mWebView.getSettings().setBuiltInZoomControls(true);
            // Enable Javascript
            mWebView.getSettings().setJavaScriptEnabled(true);

            // Use WebViewClient to handle links click
            mWebView.setWebViewClient(new CustomWebClient());
        }else
				{
					mWebView.setVisibility(View.GONE);
				}
	
		// The open label appears only when the intent carries a url, which apri then opens.
		String url = getIntent().getStringExtra("url");
		if(url!=null)
		{
			tvApri.setVisibility(View.VISIBLE);
		}
		else
		{
			tvApri.setVisibility(View.GONE);
		}
		
		Drawable gd = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
		mWebView.setBackground(gd);
		tvApri.setBackground(gd);
		
		// The app font is applied to the whole window view tree, after the texts above are set.
		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();

		Utility.setAppFont(mContainer, this);
		
	}
	
	@Override
	protected void onActionBarBuildComplete(ViewGroup actionBar) {
		super.onActionBarBuildComplete(actionBar);
		
		boolean hideMenuButton = getIntent().getBooleanExtra("HIDE_MENU_BUTTON", false);
		if(hideMenuButton)
		{
			actionBar.findViewById(R.id.menu_button).setVisibility(View.GONE);
		}
	}
	
	@Override	
	public void onBackPressed() {
		// With OPEN_HOME_ON_BACK, Back starts HomeActivity in a new task that clears the existing
		// one, instead of returning to the previous screen.
		if(getIntent().hasExtra("OPEN_HOME_ON_BACK"))
		{
			Intent i = new Intent(this,HomeActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
		else
			super.onBackPressed();
	}
	
	/**
	 * It takes a View so it can serve as a click handler, and it passes the intent url unchanged
	 * to HtmlActivity.
	 */
	public void apri(View v)
	{
		Intent i = new Intent(this,HtmlActivity.class);
		i.putExtra("url",getIntent().getStringExtra("url"));
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Any exception here is swallowed. resumeTimers acts on the JavaScript timers of every
		// WebView in the process, not only this one.
		try {
			mWebView.resumeTimers();
			mWebView.onResume();
		} catch (Exception e) {
		}
	}
	
	/**
	 * A null message returns an empty string. When createdAt is after Utility.truncDate(new
	 * Date()), only the time is shown, otherwise the date and the time, and readOn is formatted
	 * the same way. The result is the message text followed by a span with the sent info and, if
	 * already read, the read info.
	 */
	public static String readAndFormatMessage(Context ctx, PushMessage pushMessage) {

		String testo = "";
		
		if(pushMessage!=null)
		{
			String data = ctx.getResources().getString(R.string.inviato_il);
			if(pushMessage.getCreatedAt()!=null)
			{
				if(Utility.truncDate(new Date()).before(pushMessage.getCreatedAt()))
				{
					data += ": " + DateFormat.getTimeFormat(ctx).format(pushMessage.getCreatedAt());
				}
				else
				{
					data += ": " + DateFormat.getDateFormat(ctx).format(pushMessage.getCreatedAt());
					data += ", " + DateFormat.getTimeFormat(ctx).format(pushMessage.getCreatedAt());
				}
			}
			
			String testo1 = "<br /><span class=\"data-messaggio\">" + data;
			if(pushMessage.isRead())
			{
				String lettoIl = ctx.getResources().getString(R.string.letto_il);
				if(Utility.truncDate(new Date()).before(pushMessage.getReadOn()))
				{
					lettoIl += ": " + DateFormat.getTimeFormat(ctx).format(pushMessage.getReadOn());
				}
				else
				{
					lettoIl += ": " + DateFormat.getDateFormat(ctx).format(pushMessage.getReadOn());
					lettoIl += ", " + DateFormat.getTimeFormat(ctx).format(pushMessage.getReadOn());
				}				
				testo1 += " - " + lettoIl;
			}
			testo1 += "</span>";
			
			// Formatting has a side effect: an unread message gets readOn set to now and is
			// reported as read. The first display therefore shows only the sent info, and later
			// displays also show the read time.
			if(!pushMessage.isRead())
			{
				pushMessage.setReadOn(new Date());
				((Digivents)ctx.getApplicationContext()).getPushProvider().setPushMessageAsReadAsync(pushMessage);
			}
			
			testo = pushMessage.getText()+testo1;

			Digivents dc = ((Digivents)ctx.getApplicationContext());

			//sostituisci le variabili utente
			if(testo.contains("[[") && testo.contains("]]"))
			{
				testo = Utility.replaceUserVars(ctx, dc.getApplicationData().USER_FULL(),testo);
			}
		}
		
		return testo;
	}
	
	private class CustomWebClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// The whole URL is lower-cased before the prefix is stripped, so the address handed to
			// the chooser is lower-case too.
			if(url.toLowerCase().startsWith("mailto:"))
			{
				String email=url.toLowerCase().replace("mailto:", "");
				Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email});
                startActivity(Intent.createChooser(intent, getString(R.string.email)));
			}
			else if(url.toLowerCase().startsWith("sms:"))
			{
				// The number is the URL with the sms: prefix removed, and the message is composed
				// with an empty body.
				String number=url.replace("sms:", "");
				Utility.composeMessage(MessaggioActivity.this,"",number);				
			}
			else if(view.getUrl()!=null && view.getUrl().toLowerCase().contains("//customer.events-platform.example/sedi.get.aspx"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(i);
			}
			else if(url.toLowerCase().contains("//eventportal.example/"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(i);
			}
			else
			{
				// Query keys match case-insensitively and filtro stays URL-encoded. For example,
				// "?IdOggetto=57&filtro=abc" gives idOggetto 57 and filtro "abc". A parse error
				// leaves idOggetto at 0, and the URL then falls through to the checks below.
				if(url.toLowerCase().contains("://m.events-platform.example/oggetto.aspx?idoggetto=") || url.toLowerCase().contains("://m.events-platform.example/oggetto.asp?idoggetto="))
				{
					long idOggetto = 0;
					String filtro = null;
					try {
						String q = new URL(url).getQuery();
						String[] ss = q.split("&");
						for(String p: ss)
						{
							String[] tmp = p.split("=");
							if(tmp[0].equalsIgnoreCase("IdOggetto")) {
								idOggetto = Long.parseLong(tmp[1]);
							}
							else if(tmp[0].equalsIgnoreCase("filtro")) {
								//non decodifico
								filtro = tmp[1];
							}
						}

					}catch (Exception e){}

					System.out.println("--------PARS---------");
					Log.i("QR__", "FILTRO:" +filtro+" IDOGGETTO:"+idOggetto);
					System.out.println("--------PARS---------");

					// With a positive id the QR scanner opens with request code 101. Its filtro
					// comes from the URL, or else from the Filtro field of the stored object.
					if(idOggetto>0) {
						Intent intent = new Intent(MessaggioActivity.this, CaptureActivity.class);
						if(filtro==null){
							Map<String, Object> obj = getDigiventsContext().getApplicationData().findOggetto(idOggetto);
							if (obj != null) {
								intent.putExtra("filtro", "" + obj.get("Filtro"));
							}
						}else{
							intent.putExtra("filtro", filtro);
						}
						startActivityForResult(intent, 101);
						return true;
	                }
				}
				
				if(Utility.isUrlPdf(url))
				{
					// PDFs open in the in-app viewer, except for the EVT_BBR event, where they are
					// downloaded and handed to an external app.
					if(getDigiventsContext().getApplicationData().ID_EVENTO() != getConfigConstants().EVT_BBR)
					{
						Intent i = new Intent(getBaseContext(),PdfViewerActivity.class);
						i.putExtra("pdf", url);
						i.putExtra("titolo", "PDF");
						startActivity(i);
					}
					else
					{
						// scarica il pdf e lo apre con un'app esterna
						final String pdf = url;
						final ProgressDialog prd = ProgressDialog.show(MessaggioActivity.this, MessaggioActivity.this.getString(R.string.app_name), getString(R.string.please_wait));
						
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									final File file;
									// A path not starting with http is treated as relative and
									// prefixed with PUBLIC_PAHT_URL before saving.
									if(pdf.startsWith("http"))
	    								file = IoUtils.saveFileToSdCard(getDigiventsContext(), pdf);
	    							else
	    								file = IoUtils.saveFileToSdCard(getDigiventsContext(), ApplicationData_V2.PUBLIC_PAHT_URL + pdf);
									
									// The progress dialog is dismissed on both the success and
									// failure paths, and the view intent is started through
									// runOnUiThread.
									prd.dismiss();
									
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setDataAndType(Uri.fromFile(file), Utility.getContentType(file.getName()));
											startActivity(intent);
										}
									});
									
								} catch (Exception e) {
									prd.dismiss();
									e.printStackTrace();
								}
							}
						}).start();		
					}
					
					
				}
				else if(url.toLowerCase().startsWith("http://m.events-platform.example/profilo.asp?idoggetto="))
				{
					Uri link = Uri.parse(url);
					String idOggetto = link.getQueryParameter("idoggetto");
					
					if(idOggetto!=null && !idOggetto.isEmpty())
					{
						Intent intent;
						// A profile id equal to the current user opens the user's own profile, and
						// any other id opens the read-only profile of that contact.
						if(Long.parseLong(idOggetto) == getDigiventsContext().getApplicationData().ID_USER())
							intent = new Intent(MessaggioActivity.this,ProfileActivity.class);
						else
						{
							intent = new Intent(MessaggioActivity.this,ViewProfileActivity.class);
							intent.putExtra("id", Long.parseLong(idOggetto));
							intent.putExtra("IS_NEW_CONTACT", false);
						}						
						
						startActivity(intent);
					}
				}
				else 
				{
					// Image and video checks come before the domain check, so media hosted on the
					// events domain opens in the dedicated viewers rather than in HtmlActivity.
					if(Utility.isUrlImage(url))
					{
						Intent i = new Intent(MessaggioActivity.this, ImageViewActivity.class);
						i.putExtra("image", url);		
						startActivity(i);
					}
					
					else if(Utility.isUrlVideo(url))
					{
						Intent intent = new Intent(MessaggioActivity.this,VideoActivity.class);
						intent.putExtra("urlVideo", url);
						startActivity(intent);
					}
					else if(url.contains(".events-platform.example"))
					{
						Intent i = new Intent(MessaggioActivity.this,HtmlActivity.class);
						i.putExtra("url", url);						
						startActivity(i);
					}
					else if(url.toLowerCase().startsWith("market://"))
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);					
					}
					else if(url.toLowerCase().startsWith("http"))
					{
						Intent i = new Intent(MessaggioActivity.this,HtmlActivity.class);
						i.putExtra("url", url);
						startActivity(i);
					}
					else
					{
						// URLs that match no scheme or host above go to the deep-link handler, and
						// its result is ignored.
						if (Utility.handleDigiventsDeepLink(MessaggioActivity.this, tracker, stat, url))
						{
                        }
					}
				}
				
			}
			
			// Every path returns true, so the WebView never navigates to a tapped URL itself. Each
			// link is either handed to another screen or app or dropped.
			return true;
		}

		
	}
}
