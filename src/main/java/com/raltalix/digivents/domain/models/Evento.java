/*
 * Carries an event's configuration: names, branding images and colors, dates, time zones,
 * languages and service keys, mostly through getters with few setters. Several getters normalize
 * raw values: text getters return "" for null, color getters also add a leading '#', and
 * getLinguaEvento picks the display language from the comma-separated Languages list against the
 * application's current language.
 */
package com.raltalix.digivents.domain.models;

import com.raltalix.digivents.application.ApplicationData_V2;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class Evento implements Serializable {
	private long Id;
	private String Codice; 
	private String Denominazione;
	private String DenominazioneConLinguaDefault;
	private String DescrizioneConLinguaDefault;
	private String NominativoCliente; 
	private String ClienteEDenominazioneConLinguaDefault; 
	private boolean Visibile;
	private String Splashscreen;
	private String IconaEvento;
	private String Sfondo;
	private String TopBar;
	private String TopBarIconColor;
	private String TabBar;
	private String BgCellColor;
	private String BgTextColor;
	private String FontColor;
	private String CellFontColor;
	private String Header1;
	private String Header2;
	private String Header3;
	private String Descrizione;
	private String GoogleAnalitics;
	private String TimeZoneId;
	private String TimeZoneIANA;
	private String CoordinateEvento;
	private String EventPlaceDescription;
	private Date DataEvento;
	private String DataEventoShort;
	private Date DataFineEvento;
	private String DataFineEventoShort;
	private boolean AbilitaStatistiche;
	private boolean EventoPrivato;

    private String ParseAppKey;
    private String ParseClientKey;
    private String ParseJavascriptKey;
    private String ParseMasterKey;

	private boolean arePushNotificationsEnabled;

	private String OneSignalAppKey;
	private String OneSignalRESTKey;

	private String Languages;
	private String SfondoInterne;
	private String HeaderInterne;
	private String WebUrl;
	private boolean HasAndroidApp;
	private boolean HasIOSApp;
	private String UrlAndroidApp;
	private String UrlIOSApp;
	private boolean VisibleInGenericApp;
	private String UrlInstallationPage;
	private boolean Autenticazione;
	private String Password;
	private String LogoCredits;

	public String DigiventsAppKey;
	public String DigiventsClientKey;

	public String getDenominazione() {
		return Denominazione;
	}
	
	public String getSfondo() {
		return Sfondo;
	}
	
	/**
	 * Returns "" instead of null so callers can use the text directly; the same rule holds for
	 * Header2, Codice, both OneSignal keys, HeaderInterne and UrlInstallationPage.
	 */
	public String getHeader1() {
		return (Header1 == null? "" : Header1);
	}

	public String getHeader2() {
		return (Header2 == null? "" : Header2);
	}

	public long getId() {
		return Id;
	}
	
	public String getCodice() {
		return Codice != null ? Codice : "";
	}

	public void setId(long id) {
		Id = id;
	}

	public String getSplashscreen() {
		return Splashscreen;
	}


	/**
	 * Null becomes "", an empty value stays empty, "FF0000" becomes "#FF0000" and "#FF0000" is
	 * kept as is; TopBar, TopBarIconColor, BgCellColor, BgTextColor and CellFontColor follow the
	 * same steps.
	 */
	public String getFontColor() {
		String val = (FontColor == null? "" : FontColor);
		return (val.isEmpty() || val.startsWith("#") ? val : "#" + val);
	}

	public Date getDataEvento() {
		return DataEvento;
	}

	public String getGoogleAnalitics() {
		return GoogleAnalitics;
	}

	public String getDenominazioneConLinguaDefault() {
		return DenominazioneConLinguaDefault;
	}

	public Date getDataFineEvento() {
		return DataFineEvento;
	}

	public String getIconaEvento() {
		return IconaEvento;
	}

	public boolean isEventoPrivato() {
		return EventoPrivato;
	}
	
	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public boolean isAbilitaStatistiche() {
		return AbilitaStatistiche;
	}

	public String getEventPlaceDescription() {
		return EventPlaceDescription;
	}

	public String getParseAppKey() {
		return ParseAppKey;
	}

	public String getOneSignalAppKey() {
		return OneSignalAppKey == null ? "" : OneSignalAppKey;
	}

	public String getOneSignalRESTKey() {
		return OneSignalRESTKey == null ? "" : OneSignalRESTKey;
	}

	public String getLanguages() {
		return Languages;
	}

	public String getTopBar() {
		String val = (TopBar == null ? "" : TopBar);
		return (val.isEmpty() || val.startsWith("#") ? val : "#" + val);
	}

	public String getBgCellColor() {
		String val = (BgCellColor == null? "" : BgCellColor);
		return (val.isEmpty() || val.startsWith("#") ? val : "#" + val);
	}

	public String getBgTextColor() {
		String val = (BgTextColor == null? "" : BgTextColor);
		return (val.isEmpty() || val.startsWith("#") ? val : "#" + val);
	}

	public boolean isAutenticazione() {
		return Autenticazione;
	}

	public String getSfondoInterne() {
		return SfondoInterne;
	}

	public String getHeaderInterne() {
		return (HeaderInterne == null ? "" : HeaderInterne);
	}

	public String getTopBarIconColor() {
		String val = (TopBarIconColor == null? "" : TopBarIconColor);
		return (val.isEmpty() || val.startsWith("#") ? val : "#" + val);
	}

	public String getParseMasterKey() {
		return ParseMasterKey;
	}

	public String getCellFontColor() {
		String val = (CellFontColor == null? "" : CellFontColor);
		return (val.isEmpty() || val.startsWith("#") ? val : "#" + val);
	}

	/**
	 * Trims first, so a value of only spaces counts as having no splash screen.
	 */
	public boolean hasSplashscreen() {
		return Splashscreen != null && ! Splashscreen.trim().isEmpty();
	}

	public String getUrlInstallationPage() {
		return  (UrlInstallationPage != null ? UrlInstallationPage : "");
	}

    public String getTimeZoneId() {
        return TimeZoneId;
    }

    public String getTimeZoneIANA() {
        return TimeZoneIANA;
    }

	/**
	 * Takes the text before the first comma: "Europe/Rome,Europe/Vatican" gives "Europe/Rome", and
	 * a value with no comma is returned whole.
	 */
	public String getTimeZoneIANADefault() {
		return getTimeZoneIANA().split(",")[0];
	}

	/**
	 * A single entry is returned as it is; with several entries the one matching app.LINGUA
	 * ignoring case wins, else the first, so "IT,EN" with LINGUA "en" gives "EN" and with "fr"
	 * gives "IT". Entries are not trimmed, so in "IT, EN" the second entry is " EN".
	 */
	public String getLinguaEvento(ApplicationData_V2 app) {
		String lingua = "";
		try {
			String[] linguee = this.getLanguages().split(",");

			// split drops trailing empty strings, so this branch is reached only when Languages
			// holds nothing but commas, such as ","; an empty Languages yields one empty entry and
			// takes the next branch.
			if (linguee.length == 0) {
				Locale currentLocale = Locale.getDefault();
				lingua = currentLocale.getLanguage().toUpperCase();
			} else if (linguee.length == 1) {
				lingua = linguee[0];
			} else {
				for (String lingue : linguee)
					if (lingue.equalsIgnoreCase(app.LINGUA)) {
						return lingue;
					}

				lingua = linguee[0];
			}
		} catch (Throwable e) {
			Locale currentLocale = Locale.getDefault();
			lingua = currentLocale.getLanguage().toUpperCase();
		}
		return lingua;
	}

    public String getDigiventsAppKey() {
        return DigiventsAppKey;
    }

    public String getDigiventsClientKey() {
        return DigiventsClientKey;
    }
}
