/*
 * Builds a list screen from the application data in one of three ways and opens the chosen entry
 * on tap. When the "IdFunzione" extra is positive, the rows are either the objects of that
 * function's only object type or one row per object type. Otherwise the rows are the object types
 * named in the comma-separated "idList" extra. Each row is a map that is sorted and then bound to
 * the ListView through TypefacedSimpleAdapter. A tap looks the row's "id" up as an object type,
 * records a Statistica and hands both to HomeActivity. Any exception during setup is printed and
 * ends in a download_error toast.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.ui.adapters.TypefacedSimpleAdapter;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TipoOggettoListaActivity extends DeaActivity {

	/**
	 * Stays null unless the event has a non-blank analytics id; it is passed as is to
	 * HomeActivity.createIntentForTO on every tap.
	 */
	private GoogleAnalyticsTracker tracker;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_list);

		try {

			String analytics = getApplicationData().evento()
					.getGoogleAnalitics();
			if (analytics != null && analytics.trim().length() > 0) {
				tracker = GoogleAnalyticsTracker.getInstance();
				tracker.startNewSession(analytics, 20, this);
			}

			// The default is 0, so a missing extra selects the branch that reads the "titolo" and
			// "idList" extras instead.
			long idFunzione = getIntent().getLongExtra("IdFunzione", 0);

			List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			if (idFunzione > 0) {

				// Cerco la funzione sull'applicationData
				Funzione f = getApplicationData().findFunzione(idFunzione);

				// Setto la label con il nome della funzione
				TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
				tvTitolo.setText(f.getNome());

				// Controllo quanti tipi oggetto contiene
				if (f.getTipiOggetto().size() == 1) {
					// Se la funzione contiene 1 solo tipo oggetto, ne carico gli
					// oggetti
					for (Map<String, Object> o : f.getTipiOggetto().get(0)
							.getOggetti()) {
						HashMap<String, Object> d = new HashMap<String, Object>();
						d.put("id", (Long) o.get("Id"));
						String title = (String) o.get("Titolo");
						// "Titolo" wins; a null or blank value falls back to "Title".
						if (title != null && title.trim().length() > 0) {
							d.put("Descrizione", title);
						} else {
							d.put("Descrizione", (String) o.get("Title"));
						}

						String ids = (String) o.get("idList");
						d.put("idList", ids);
						data.add(d);
					}
				} else {

					// Every row here gets "Ordine" and "idModulo", so these rows sort by order and
					// taps record the module id.
					for (TipoOggetto t : f.getTipiOggetto()) {
						HashMap<String, Object> d = new HashMap<String, Object>();
						d.put("id", t.getIdTipoOggetto());
						d.put("idModulo", t.getId());
						d.put("Descrizione", t.getNomeTipoOggetto());
						d.put("Ordine", t.getOrdine());
						// Only "Lista" types copy "idList", which is taken from their first
						// object.
						if (t.getTipoBaseTipoOggetto().equals("Lista")) {
							d.put("idList", t.getOggetti().get(0).get("idList"));
						}

						// Only a type with exactly one object gets a preview. Its keys are scanned
						// for a plain key whose "@@type" and "@@preview" companions both exist and
						// whose type is "immagine" in any case. For example, keys "foto",
						// "foto@@type"="Immagine" and "foto@@preview" put the value of "foto"
						// under "img".
						if (t.getOggetti() != null
								&& t.getOggetti().size() == 1) {
							for (Map<String, Object> item : t.getOggetti()) {
								Set<String> keys = item.keySet();
								boolean previewFound = false;
								for (String key : keys) {
									if (!key.contains("@@")) {
										if (item.containsKey(key + "@@type")
												&& item.containsKey(key
														+ "@@preview")) {
											if (item.get(key + "@@type")
													.toString()
													.equalsIgnoreCase(
															"immagine")) {
												d.put("img", item.get(key));
												previewFound = true;
												break;
											}
										}
									}
								}
								if (previewFound) {
									break;
								}
							}
						}

						if (getApplicationData().ID_EVENTO() == 222)
							d.put("color", Color.WHITE);
						
						data.add(d);
					}
				}
			} else {
				// The ids are comma separated. For example, "12,15" gives two lookups, and ids
				// with no matching type are skipped. A non-numeric part makes parseLong throw, and
				// the outer catch shows the error toast.
				String titolo = getIntent().getStringExtra("titolo");
				TextView tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
				tvTitolo.setText(titolo);
				String ids = getIntent().getStringExtra("idList");
				String[] idsArr = ids.split(",");
				for (String idStr : idsArr) {
					HashMap<String, Object> d = new HashMap<String, Object>();
					long id = Long.parseLong(idStr);
					TipoOggetto t = getApplicationData().findTipoOggetto(id);
					if (t != null) {
						d.put("id", t.getIdTipoOggetto());
						d.put("idModulo", t.getId());
						d.put("Descrizione", t.getNomeTipoOggetto());
						d.put("Ordine", t.getOrdine());
						data.add(d);
					}
				}
			}

			// Rows in one list either all have "Ordine" or none do, so each list is ordered
			// entirely by one rule: by number, or by description ignoring case.
			Collections.sort(data, new Comparator<Map<String, Object>>() {

				public int compare(Map<String, Object> lhs,
						Map<String, Object> rhs) {
					int result = 0;
					if ((lhs.containsKey("Ordine") && rhs.containsKey("Ordine"))) {

						long lhsOrdine = (Long) lhs.get("Ordine");
						long rhsOrdine = (Long) rhs.get("Ordine");
						// Compares instead of subtracting the two longs, so 3 against 7 gives -1
						// without any int narrowing.
						result = lhsOrdine > rhsOrdine ? 1 : (lhsOrdine < rhsOrdine ? -1 : 0);
					} else
						result = lhs.get("Descrizione")
								.toString()
								.compareToIgnoreCase(
										rhs.get("Descrizione").toString());

					return result;
				}

			});

			ListView lv = (ListView) this.findViewById(R.id.lvList);
			// "Descrizione" fills the text view and "img" fills the icon view of each row layout.
			String[] from = new String[] { "Descrizione", "img" };
			int[] to = new int[] { R.id.tvSimpleDescrizione, R.id.ivSimpleIcon };

			// Applies the app font to the whole window after the views exist.
			ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
			Utility.setAppFont(mContainer, this);

			TypefacedSimpleAdapter ca = new TypefacedSimpleAdapter(this, data,
					R.layout.com_raltalix_simple_row_layout, from, to);

			lv.setAdapter(ca);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					String idList = (String) ((Map<String, Object>) parent
							.getItemAtPosition(position)).get("idList");
					long id_contenuto = (Long) ((Map<String, Object>) parent
							.getAdapter().getItem(position)).get("id");
					// Object rows from the single-type branch have no "idModulo", so their
					// statistic records module 0.
					long id_modulo = 0;
					if (((Map<String, Object>) parent.getAdapter().getItem(
							position)).containsKey("idModulo"))
						id_modulo = (Long) ((Map<String, Object>) parent
								.getAdapter().getItem(position)).get("idModulo");
					Statistica stat = new Statistica(
							TipoOggettoListaActivity.this.getDigiventsContext(), id_modulo,
							StatsManager.StatsType.MODULO, id_contenuto, StatsManager.StatsType.LIST);
					// The tapped "id" is treated as an object type id. When no type matches, the
					// tap does nothing.
					TipoOggetto to = getApplicationData().findTipoOggetto(id_contenuto);
					if (to != null) {
						Intent intent;
						try {
							intent = HomeActivity.createIntentForTO(tracker, TipoOggettoListaActivity.this, to);
							HomeActivity.avviaActivity(TipoOggettoListaActivity.this, stat, to, intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			// The list may stay empty or partly built, because setup stops at the first failure.
			e.printStackTrace();
			Utility.showToast(this, getString(R.string.download_error));
		}
	}
	
	@Override
	public boolean showHeaderImage()
	{
		return true;
	}

}
