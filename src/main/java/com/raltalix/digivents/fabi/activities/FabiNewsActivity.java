/*
 * Shows a two-row menu of magazines. Tapping a row builds one group and its item list from a News2
 * list held in the application data, then opens OggettoListaActivity. getData supplies the rows,
 * and each row carries a "case" number that the click listener switches on: 1 reads MYGENERATION
 * and 3 reads PLUS_MAGAZINE. The group and items are stored with setGruppi and setOggetti before
 * startActivity, and the Intent carries only IdTipoOggetto set to 1.
 */
package com.raltalix.digivents.fabi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.activities.OggettoListaActivity;
import com.raltalix.digivents.activities.OptionsActivity;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.fabi.dto.News2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FabiNewsActivity extends OptionsActivity
{
	    @Override
	    protected void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        ((TextView)findViewById(R.id.tvTitoloList)).setText("Magazine");
	    }

	    @Override
	    protected AdapterView.OnItemClickListener getOnItemClickListener()
	    {
	        return new AdapterView.OnItemClickListener()
	        {
	            @Override
	            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
	            {
	                // Each row is a map built in getData, so the cast and the "case" key hold. A
	                // row without "case" would throw when the null value is unboxed to int.
	                Map<String, Object> i = (Map)(parent.getItemAtPosition(position));
	                int caz = (int)i.get("case");
	                // Only the values 1 and 3 are handled; any other value does nothing.
	                switch(caz)
	                { case 1:
	                    Intent i1 = new Intent(FabiNewsActivity.this, OggettoListaActivity.class);

	                    // A single group is made with the fixed id 1, the same id put in the
	                    // IdTipoOggetto extra below.
	                    TipoOggetto to = new TipoOggetto();
	                    to.setNomeTipoOggetto("My Generation");
	                    to.setId(1L);
	                    ArrayList<TipoOggetto> tt = new ArrayList<>();
	                    tt.add(to);
	                    getApplicationData().setGruppi(tt);

	                    // ix counts from 1, so the first News2 is passed index 1 by toObject.
	                    int ix = 0;
	                    List<Map<String, Object>> items = new ArrayList<>();
	                    for(News2 n : getApplicationData().MYGENERATION)
	                    {
	                        ix++;
	                        Map<String, Object> obj = n.toObject(ix);

	                        // Example: a title "Info" and a description "INFO" are equal ignoring
	                        // case, so no subtitle is set. Any "sottotitolo..." key that toObject
	                        // made is then removed through the iterator, because removing from the
	                        // map directly while looping would throw
	                        // ConcurrentModificationException.
	                        if(!n.getTitolo().equalsIgnoreCase(n.getDescrizione()))
	                            obj.put("sottotitolo", n.getDescrizione());
	                        else
	                        {
	                            Iterator<String> keys = obj.keySet().iterator();
	                            while(keys.hasNext())
	                            {
	                                if(keys.next().startsWith("sottotitolo"))
	                                    keys.remove();
	                            }
	                        }

	                        items.add(obj);
	                    }

	                    i1.putExtra("IdTipoOggetto", 1L);
	                    // The same items list is given to both the group and the application data.
	                    to.setOggetti(items);
	                    getApplicationData().setOggetti(items);

	                    startActivity(i1);
	                    break;
	                    // Mirrors case 1 with the PLUS_MAGAZINE list and its own name; the group
	                    // id and the extra are also 1.
	                    case 3:
	                        Intent i2 = new Intent(FabiNewsActivity.this, OggettoListaActivity.class);

	                        TipoOggetto to2 = new TipoOggetto();
	                        to2.setNomeTipoOggetto("Plus Magazine");
	                        to2.setId(1L);
	                        ArrayList<TipoOggetto> tt2 = new ArrayList<>();
	                        tt2.add(to2);
	                        getApplicationData().setGruppi(tt2);

	                        int iii = 0;
	                        List<Map<String, Object>> items2 = new ArrayList<>();
	                        for(News2 n : getApplicationData().PLUS_MAGAZINE)
	                        {
	                            iii++;
	                            Map<String, Object> obj = n.toObject(iii);

	                            if(!n.getTitolo().equalsIgnoreCase(n.getDescrizione()))
	                                obj.put("sottotitolo", n.getDescrizione());
	                            else
	                            {
	                                Iterator<String> keys = obj.keySet().iterator();
	                                while(keys.hasNext())
	                                {
	                                    if(keys.next().startsWith("sottotitolo"))
	                                        keys.remove();
	                                }
	                            }

	                            items2.add(obj);
	                        }

	                        i2.putExtra("IdTipoOggetto", 1L);
	                        to2.setOggetti(items2);
	                        getApplicationData().setOggetti(items2);

	                        startActivity(i2);
	                        break;
	                }
	            }
	        };
	    }

	    @Override
	    protected List<Map<String, Object>> getData()
	    {
	        // Each row holds a label, an icon resource and the "case" value read by the click
	        // listener; the values 1 and 3 must match the switch labels.
	        ArrayList<Map<String, Object>> data = new ArrayList<>();
	        Map<String, Object> item = new HashMap<>();
	        item.put("descrizione", "My generation");
	        item.put("icon", R.drawable.mygeneration);
	        item.put("case", 1);
	        
	        data.add(item);

	        Map<String, Object> item1 = new HashMap<>();
	        item1.put("descrizione", "Plus Magazine");
	        item1.put("icon", R.drawable.plusmagazine);
	        item1.put("case", 3);

	        data.add(item1);
	        return data;
	    }
}
