/*
 * Builds the plan-choice pages of a ViewPager, five in all whatever the array's length. Each page
 * is inflated from the shared plan layout and filled from the JSON element at its index, including
 * the plan id and a relabelled confirm button. atualiza swaps in a new array and triggers a
 * rebuild, and getJsonArray returns the current one. Pages are keyed by the view itself:
 * instantiateItem adds and returns it, isViewFromObject tests identity and destroyItem removes it.
 */
package app.michael.com.protrainer10.Adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.michael.com.protrainer10.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrocarPlanoAdapter extends PagerAdapter {
    private static final int NUM_OF_VIEWS = 5;
    private Context mContext;
    private JSONArray arrayPlanos;
    private JSONObject objectPlano;

    /**
     * Scratch references reassigned for every page built; they only ever hold the widgets of the
     * last page instantiated.
     */
    ImageView imgPlano;
    TextView txtValorPorAluno1;
    TextView txtValorDe;
    TextView txtValorPor;
    TextView txtQtdAlunos;
    TextView txtValorPorAluno2;
    TextView txtTitulo;
    TextView txtIdPlano;
    Button btnOk;

    public TrocarPlanoAdapter(Context c, JSONArray planos) {
        mContext = c;
        arrayPlanos = planos;
    }

    public void atualiza(JSONArray planos) {
        this.arrayPlanos = planos;
        this.notifyDataSetChanged();
    }
    public JSONArray getJsonArray() {
        return this.arrayPlanos;
    }

    @Override
    public int getCount() {
        // Number of views
        return NUM_OF_VIEWS;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // No parent is given to inflate, so the layout params set before addView decide the page
        // size.
        View v = LayoutInflater.from(mContext).inflate(R.layout.view_plano, null);

        if (this.arrayPlanos!=null) {
            try {
                // If the array has fewer than five elements, getString throws for the higher
                // positions, and the catch leaves that page as inflated, with no plan data, button
                // label or picture.
                objectPlano= new JSONObject(this.arrayPlanos.getString(position));
                imgPlano = (ImageView) v.findViewById(R.id.imgPlano);
                txtValorPorAluno1 = (TextView) v.findViewById(R.id.txtValorPorAluno1);
                txtValorDe = (TextView) v.findViewById(R.id.txtValorDe);
                txtValorPor = (TextView) v.findViewById(R.id.txtValorPor);
                txtQtdAlunos = (TextView) v.findViewById(R.id.txtQtdAlunos);
                txtValorPorAluno2 = (TextView) v.findViewById(R.id.txtValorPorAluno2);
                txtTitulo = (TextView) v.findViewById(R.id.txtTitulo);
                txtIdPlano = (TextView) v.findViewById(R.id.txtIdPlano);
                btnOk = (Button) v.findViewById(R.id.btnOk);

                // Set before any key is read, so the button label stays even when the plan lacks a
                // field.
                btnOk.setText("Escolher este plano");
                // Keeps the plan id in a view of the page, so each page carries which plan it
                // shows. A missing key here throws before any price or title is set.
                txtIdPlano.setText(objectPlano.get("id_plano").toString());
                txtValorPorAluno1.setText(objectPlano.get("valor_por_aluno").toString());
                txtValorPorAluno2.setText(objectPlano.get("valor_por_aluno").toString());
                txtValorDe.setText(objectPlano.get("valor_promocao").toString());
                txtValorPor.setText(objectPlano.get("valor").toString());
                txtQtdAlunos.setText(objectPlano.get("maxAlunos").toString());
                txtTitulo.setText(objectPlano.get("nome").toString());

                // Each position has a fixed picture regardless of the plan data; for example,
                // position 2 always shows the muscle drawable.
                switch (position) {
                    case 0:
                        imgPlano.setImageResource(R.drawable.cut);
                        break;
                    case 1:
                        imgPlano.setImageResource(R.drawable.fit);
                        break;
                    case 2:
                        imgPlano.setImageResource(R.drawable.muscle);
                        break;
                    case 3:
                        imgPlano.setImageResource(R.drawable.pump);
                        break;
                    case 4:
                        imgPlano.setImageResource(R.drawable.premium);
                        break;
                }

            } catch (JSONException e) {

            }
        }
        // Makes the page fill the container in both directions.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Add the newly created View to the ViewPager
        container.addView(v, lp);

        // Return the View
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the View from the ViewPager
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // See if object from instantiateItem is related to the given View
        // required by API
        return view==object;
    }
}
