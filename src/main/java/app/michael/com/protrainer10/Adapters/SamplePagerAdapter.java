/*
 * Shows plan pages in a ViewPager. The page count is fixed at five, and each page is inflated from
 * the plan layout and filled from the JSON element at the same index of the array. atualiza
 * replaces the array and asks the pager to rebuild its pages, and getJsonArray hands back whatever
 * array is current. instantiateItem adds each new view to the container and returns the view
 * itself as the page key, so isViewFromObject compares by identity and destroyItem casts the key
 * back to a View to remove it.
 */
package app.michael.com.protrainer10.Adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.michael.com.protrainer10.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SamplePagerAdapter extends PagerAdapter{
    private static final int NUM_OF_VIEWS = 5;
    private Context mContext;
    private JSONArray arrayPlanos;
    private JSONObject objectPlano;

    /**
     * These view fields are overwritten on every instantiateItem call, so after several pages are
     * built they point only at the widgets of the most recently built page.
     */
    ImageView imgPlano;
    TextView txtValorPorAluno1;
    TextView txtValorDe;
    TextView txtValorPor;
    TextView txtQtdAlunos;
    TextView txtValorPorAluno2;
    TextView txtTitulo;

    public SamplePagerAdapter(Context c, JSONArray planos) {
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
        // Inflated without a parent, so the layout root's own size attributes are not applied; the
        // params built below make the page fill the pager instead.
        View v = LayoutInflater.from(mContext).inflate(R.layout.view_plano, null);

        if (this.arrayPlanos!=null) {
            try {
                // If the array has fewer than five elements, getString throws for the higher
                // positions, and the catch leaves that page as inflated, with no plan data or
                // picture.
                objectPlano= new JSONObject(this.arrayPlanos.getString(position));
                imgPlano = (ImageView) v.findViewById(R.id.imgPlano);
                txtValorPorAluno1 = (TextView) v.findViewById(R.id.txtValorPorAluno1);
                txtValorDe = (TextView) v.findViewById(R.id.txtValorDe);
                txtValorPor = (TextView) v.findViewById(R.id.txtValorPor);
                txtQtdAlunos = (TextView) v.findViewById(R.id.txtQtdAlunos);
                txtValorPorAluno2 = (TextView) v.findViewById(R.id.txtValorPorAluno2);
                txtTitulo = (TextView) v.findViewById(R.id.txtTitulo);

                // Each get throws JSONException when its key is absent, which stops the filling at
                // that point: with no "valor" key, both per-student values and txtValorDe are set,
                // but txtValorPor, the count, the title and the image stay as inflated.
                txtValorPorAluno1.setText(objectPlano.get("valor_por_aluno").toString());
                txtValorPorAluno2.setText(objectPlano.get("valor_por_aluno").toString());
                txtValorDe.setText(objectPlano.get("valor_promocao").toString());
                txtValorPor.setText(objectPlano.get("valor").toString());
                txtQtdAlunos.setText(objectPlano.get("maxAlunos").toString());
                txtTitulo.setText(objectPlano.get("nome").toString());

                // The picture depends only on the page position, not on any field of the plan.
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
