/*
 * Shows year and month pickers and opens a payments report PDF for the chosen month. onCreate
 * loads the session ids from default shared preferences, sets the toolbar and fills both spinners.
 * clickBotaoPDF turns the selections into a year and a 1-based month number and computes a key
 * from the ids and the current time. It puts these into the report URL and starts PDFActivity with
 * that URL and a fixed title.
 */
package app.michael.com.protrainer10.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.michael.com.protrainer10.R;
import app.michael.com.protrainer10.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RelPagamentosActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private util util;
    private String id_empresa, id_usuario, digito, url;
    /**
     * anos holds year strings read back by value; meses holds month names read back only by
     * position.
     */
    private List<String> anos, meses;
    /**
     * Each spinner is bound to its own list. clickBotaoPDF reads their positions, so the adapters
     * must be set before the button is pressed.
     */
    private Spinner spinnerAnos, spinnerMeses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rel_pagamentos);

        util = new util();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        url = settings.getString("sessionUrl", "n/a");
        id_empresa = settings.getString("sessionId_empresa", "0");
        id_usuario = settings.getString("sessionId_usuario", "0");
        digito = settings.getString("sessionDigito", "0");

        mToolbar = (Toolbar) findViewById(R.id.tb_main);
        mToolbar.setTitle("Relatório de Pagamentos");
        mToolbar.setTitleTextColor(getResources().getColor(R.color.colorTitulo));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        spinnerAnos = (Spinner) findViewById(R.id.spinnerAno);
        spinnerMeses = (Spinner) findViewById(R.id.spinnerMes);

        anos = new ArrayList<>();
        // From 2014 through 2018 or the current year, if later.
        for (int ano = 2014; ano <= Math.max(Calendar.getInstance().get(Calendar.YEAR), 2018); ano++) {
            // The upper bound is the later of the current year and 2018. If the current year is
            // 2016, the years 2014 through 2018 are listed.
            anos.add(String.valueOf(ano));
        }

        meses = new ArrayList<>();
        // Calendar order matters: clickBotaoPDF derives the month number from the position, not
        // the name.
        meses.add("Janeiro");
        meses.add("Fevereiro");
        meses.add("Março");
        meses.add("Abril");
        meses.add("Maio");
        meses.add("Junho");
        meses.add("Julho");
        meses.add("Agosto");
        meses.add("Setembro");
        meses.add("Outubro");
        meses.add("Novembro");
        meses.add("Dezembro");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, anos);
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, meses);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAnos.setAdapter(dataAdapter);
        // Each adapter's list order defines what a position means in clickBotaoPDF.
        spinnerMeses.setAdapter(dataAdapter2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            finish();
        // Every menu item is reported as handled; only the up arrow finishes the activity.
        return true;
    }

    public void clickBotaoPDF(View view){
        Calendar c = Calendar.getInstance();
        int _id_empresa = Integer.parseInt(id_empresa);
        int _id_usuario = Integer.parseInt(id_usuario);
        int _digito = Integer.parseInt(digito);
        // This parses the selected year string; the ids above throw NumberFormatException if the
        // stored session values are not numeric.
        int _anoRel = Integer.parseInt(anos.get(spinnerAnos.getSelectedItemPosition()));
        // Positions start at 0, so "Janeiro" gives 1 and "Março" at position 2 gives 3.
        int _mesRel = spinnerMeses.getSelectedItemPosition()+1;

        SimpleDateFormat sdf = new SimpleDateFormat("kk");

        int dia = c.get(Calendar.DAY_OF_MONTH);
        int mes = c.get(Calendar.MONTH) + 1;
        int ano = c.get(Calendar.YEAR);
        int hora = Integer.parseInt(sdf.format(c.getTime()));
        // The "kk" pattern yields 1 to 24 with 24 at midnight, so it is mapped to 0 to give the
        // usual 0 to 23 hour.
        if(hora == 24) hora = 0;
        int minuto = c.get(Calendar.MINUTE);

        // Access key derived from the session ids and the current date and time
        Integer chave = (((_id_usuario*_digito)+(_id_empresa*_digito)+(_id_usuario*_id_empresa)) + 1989)
                *((ano)+(mes)+(dia)+(hora)+(minuto));
        // Example: usuario 2, empresa 3 and digito 5 give 10+15+6+1989 = 2020. A date-time sum of
        // 2086 makes the key 4213720, hex "404bd8". It changes every minute, and an int overflow
        // wraps before the hex conversion.
        String hex_chave = Integer.toHexString(chave);

        // The month comes before the year here, after the company and user ids, with the key last.
        String _url = "http://reports.example/Relatorio/Pagamentos/"+_id_empresa+"/"+_id_usuario+"/"+_mesRel+"/"+_anoRel+"/"+hex_chave;

        Intent intent = new Intent(view.getContext(), PDFActivity.class);
        Bundle params = new Bundle();
        params.putString("url", _url);
        // The title is fixed and does not include the chosen month or year.
        params.putString("titulo", "Pagamentos");
        intent.putExtras(params);
        startActivity(intent);
    }

}
