/*
 * Shows a purchase confirmation dialog for one store item whose type, name, price, publisher and
 * link arrive as intent extras. The type picks the logo. When online with a non-empty link and
 * price, the apps type logs and opens the link at once. Music and games parse the price text into
 * a song or game cost plus a download cost and show the totals, and accept logs those two costs
 * before opening the link. Otherwise an error message replaces the details and accept only closes
 * the dialog.
 */
package com.draralor.widget.tops.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draralor.widget.tops.R;
import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.io.Server;
import com.draralor.widget.tops.model.StatisticLog;
import com.draralor.widget.tops.model.UserPreferences;
import com.draralor.widget.tops.util.Constants;

public class ConfirmActivity extends Activity{
	
	TextView descripcion;
	TextView costo;
	TextView costo_juego;
	ImageView image;
	Button aceptar;
	Button cancelar;
	TextView ideasTitulo;
	TextView mensaje_compra;
	
	TextView subtitle1_music_content;
	TextView subtitle2_music_content;
	TextView music_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final String widgetPreferences = AppDelegated.getInstance().getWidgetPreferences();
		Bundle bundle = getIntent().getExtras();
		final int type = bundle.getInt("com.draralor.widget.tops.type");
		final String name = bundle.getString("com.draralor.widget.tops.name");
		final String price = bundle.getString("com.draralor.widget.tops.price");
		final String publisher = bundle.getString("com.draralor.widget.tops.publisher");
		final String link = bundle.getString("com.draralor.widget.tops.link");
		// Spaces become '+' for the statistics log, so "Mi Cancion" is logged as "Mi+Cancion"; a
		// null name is logged as an empty string.
		final String nameForStatistics = name != null ? name.replace(" ", "+") : "";
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirmalert);
		
		descripcion = (TextView) findViewById(R.id.descripcion);
		costo = (TextView) findViewById(R.id.costo);
		ideasTitulo = (TextView) findViewById(R.id.ideastitulo);
		image = (ImageView) findViewById(R.id.image);
		aceptar = (Button) findViewById(R.id.aceptar);
		cancelar = (Button) findViewById(R.id.cancelar);
		costo_juego = (TextView) findViewById(R.id.costo_juego);
		mensaje_compra = (TextView) findViewById(R.id.buyButton_message);
		
		// Types other than the three stores keep whatever image the layout declares.
		switch (type) {
		case Constants.MUSIC_STORE:
			image.setImageResource(R.drawable.marca_claromusica);
			break;
		case Constants.GAMES_STORE:
			image.setImageResource(R.drawable.marca_clarojuegos);
			break;
		case Constants.APPS_STORE:
			image.setImageResource(R.drawable.marca_claroapps);
			break;
		}
		
		if(Server.isOnline(getApplicationContext()) && link != null && link.length() != 0 && price != null && price.length() != 0) {
			// Type 2 logs zero costs, opens the link at once and closes the dialog.
			if(type == Constants.APPS_STORE) { 
				StatisticLog.addLog(nameForStatistics, getUserIdForStatistics(), String.valueOf(type), "0", "0", widgetPreferences);
				AppDelegated.getInstance().sendUsageStatistics();
				openUrl(link, UserPreferences.getInstance().shouldOpenAppWithWrapper());
				finish();
			}
			else if(type == Constants.MUSIC_STORE || type == Constants.GAMES_STORE) {
				
				subtitle1_music_content = (TextView) findViewById(R.id.subtitle1_music_content);
				subtitle2_music_content = (TextView) findViewById(R.id.subtitle2_music_content);
				music_content = (TextView) findViewById(R.id.music_content);
				
				String costoDescarga = null;
				String costoTransporte = null;
				
				// VIEW DESCRIPTION FOR MUSIC TAB
				if(type == Constants.MUSIC_STORE) {
					
					subtitle1_music_content.setVisibility(View.VISIBLE);
					subtitle2_music_content.setVisibility(View.VISIBLE);
					music_content.setVisibility(View.VISIBLE);
					
					if(price != null) {
						// Alias que se mostraran en el costo total correspondiente a las descargas desde el widget.
						float costoTotalFinal, costoFloatFinal, costoDescargaFinal;
						descripcion.setText("Descargar  " + name);
						if(price.contains("+")){
							// Takes the text from index 3 up to one character before '+'. For "($
							// 9.00 + 2.00)", '+' is at index 8, so this yields "9.00" and the next
							// line yields "2.00)", giving a total of 11.00.
							costoDescarga = (String) price.subSequence(3, price.indexOf("+")-1);
							costoTransporte = price.substring(price.indexOf("+") + 2);
							descripcion.setText("Descarga   " + name);
							float costoFloat = Float.valueOf(costoTransporte.replace(")", "")); // Eliminar cualquier parentesis ')' remanente del string.
							float costoDescargaFloat = Float.valueOf(costoDescarga);
							costoTotalFinal = costoFloat + costoDescargaFloat;
							subtitle1_music_content.setText("Usuario sin suscripción");
							// String.format follows the default locale, so commas are replaced to
							// always show a decimal point.
							costo.setText("Costo canción:    $" 
									+ String.format("%.2f", costoDescargaFloat).replace(",", ".") 
									+ " +\nCosto descarga:  $"
									+ String.format("%.2f",costoFloat).replace(",", ".") 
									+ "\nCosto total:          $" 
									+ String.format("%.2f", costoTotalFinal).replace(",", ".") + " pesos \n");
							subtitle2_music_content.setText("Usuario con suscripción");
							music_content.setText("Costo canción:    1 crédito + \nCosto descarga: $" 
									+ String.format("%.2f",costoFloat).replace(",", ".") 
									+ "\nCosto total:          1 crédito + $"
									+ String.format("%.2f", costoFloat).replace(",", ".") + " pesos\n");
						}else {
							costoDescarga = price;
							// With no '+' the whole price is the song cost and a fixed 2.00
							// download cost is added, so a price of "9.00" shows a total of 11.00.
							costoTransporte = "2.00"; // Default download cost
							costoFloatFinal = 2; // Default download cost alias
							costoDescargaFinal = Float.valueOf(price); // Song price
							costoTotalFinal = costoDescargaFinal + costoFloatFinal;
							subtitle1_music_content.setText("Usuario sin suscripción");
							costo.setText("Costo canción:    $" 
									+ String.format("%.2f", costoDescargaFinal).replace(",", ".") 
									+ " +\nCosto descarga:  $"
									+ String.format("%.2f",costoFloatFinal).replace(",", ".") 
									+ "\nCosto total:          $" 
									+ String.format("%.2f", costoTotalFinal).replace(",", ".") + " pesos \n");
							subtitle2_music_content.setText("Usuario con suscripción");
							music_content.setText("Costo canción:    1 crédito + \nCosto descarga: $" 
									+ String.format("%.2f",costoFloatFinal).replace(",", ".") 
									+ "\nCosto total:          1 crédito + $"
									+ String.format("%.2f", costoFloatFinal).replace(",", ".") + " pesos\n");
						}
					}
				// VIEW DESCRIPTION FOR GAMES TAB
				}else {
					String freeGameMark = "100%";
					descripcion.setText(name);
					costo.setText(publisher);
					costo_juego.setVisibility(View.VISIBLE);
					float costoD = 0f;
					float costoT = 0f;
					float costoTotal = 0f;
					if(price != null) {
						if(price.contains(freeGameMark)) {	// CONTAIN A FREE GAME...
							costo_juego.setText(price);
						}else if(price.contains("por descarga")) { // INCLUDE CHARGE BY DOWNLOAD && PRICE
							// For "$5.00 + $2.00 por descarga", stripping gives "5.00 + 2.00", so
							// the game cost is 5.00, the download cost is 2.00 and the total is
							// 7.00.
							String price2 = price.replace("$", "");
							price2 = price2.replace(" por descarga", "");
							/*Para términos de visualización y cálculos al lado del usuario. */
							costoD = Float.valueOf(price2.substring(0, price2.indexOf("+")-1));
							costoT = Float.valueOf(price2.substring(price2.indexOf("+") + 2));
							costoTotal = costoD + costoT;
							costo_juego.setText("Costo del juego: $" + String.format("%.2f",costoD).replace(",", ".") +
									" +\nCosto descarga: $" + String.format("%.2f",costoT).replace(",", ".") + "\nCosto total:         $" + String.format("%.2f",costoTotal).replace(",", ".") + " pesos\n");
							costoDescarga = String.valueOf(costoD);
							costoTransporte = String.valueOf(costoT);
							
						}else { // CHARGE BY PRICE
							
							costoD = Float.valueOf(price);
							// A positive plain price gets a fixed 5.00 download cost. A zero price
							// shows the free text and leaves both logged costs null, as the
							// free-game mark branch also does.
							if(costoD > 0) {
								costoDescarga = price;
								costoT = 5.00f;
								costoTransporte = "5.00"; // Defaulted.
								costoTotal = costoD + costoT;
								costo_juego.setText("Costo del juego: $" + String.format("%.2f",costoD).replace(",", ".") +
										" +\nCosto descarga: $" + String.format("%.2f",costoT).replace(",", ".") + "\nCosto total:         $" + String.format("%.2f",costoTotal).replace(",", ".") + " pesos\n");
							}else {
								costo_juego.setText("Descarga 100% gratuita");
							}
						}
					}
				}
				
				// Final copies are needed so the anonymous click listener can capture the costs
				// chosen above.
				final String statName = nameForStatistics;
				final String statDescarga = costoDescarga;
				final String statTransporte = costoTransporte;
				
				aceptar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						
						
						// Connectivity is checked again because it can change while the dialog is
						// open; when offline nothing is logged and the dialog stays.
						if(!Server.isOnline(getApplicationContext()))
							Toast.makeText(ConfirmActivity.this, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
						else {
							StatisticLog.addLog(statName, getUserIdForStatistics(), String.valueOf(type), statDescarga, statTransporte, widgetPreferences);
							AppDelegated.getInstance().sendUsageStatistics();
							// Only the games type is routed through the wrapper checks in openUrl.
							openUrl(link, type == Constants.GAMES_STORE);

						}
					}
				});
				cancelar.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
			}
		} else {
			String error_message = "";
			
			// Checks run in order, so being offline wins over a missing link, and a missing link
			// wins over a missing price.
			if (!Server.isOnline(getApplicationContext()))
				error_message = getResources().getString(R.string.error_no_internet);
			else if (link == null || link.length() == 0)
				error_message = "No fue posible obtener la información de compra, intenta de nuevo.";
			else if (price == null || price.length() == 0)
				error_message = "No fue posible obtener la información de compra, intenta de nuevo.";
			
			descripcion.setText(error_message);
			costo.setText("");
			costo_juego.setText("");
			mensaje_compra.setVisibility(View.GONE);
			aceptar.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					finish();
				}
			});
			// The cancel button is hidden, so accept is the only way out of the error view apart
			// from back or leaving the app.
			cancelar.setVisibility(View.GONE);
		}

		
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		finish();
	}

	/**
	 * Opens the link in its own task. Games on API 14 or higher are routed first to one wrapper
	 * package through an action intent carrying the link as the "uri" extra, if that package
	 * reports a version above -1. Otherwise the view intent is aimed at a second package's named
	 * activity when that package reports version 5 or 4. Any other version, or a non-game, uses
	 * the default handler for the URI.
	 */
	private void openUrl(String link, boolean isGame) {
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(isGame && AppDelegated.getAndroidSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			int motorolaInstalledVersion = TelcelTopsApp.getWrapperInstallVersion(getApplicationContext(), "com.motorola.container40.telcel");
			if(motorolaInstalledVersion > -1){
				Intent motoIntent = new Intent("com.motorola.container40.WRAPPER");
				motoIntent.putExtra("uri", link);
				startActivity(motoIntent);
			}else{
				int installedVersion = TelcelTopsApp.getWrapperInstallVersion(getApplicationContext(), "com.portal");
				if (installedVersion > -1) {
					if(installedVersion == 5){
						// setFlags replaces the NEW_TASK flag added earlier, so it is set again
						// here together with CLEAR_TOP.
						browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						browserIntent.setClassName("com.portal", "com.portal.Portal");
					}else if (installedVersion == 4){
						browserIntent.setClassName("com.portal", "com.portal.Portal");
					}
				}
				startActivity(browserIntent);
			}
		}else{
			startActivity(browserIntent);
		}
	}
	
	/**
	 * Uses the stored user id. If none is stored, it asks the delegate to fetch one and reads the
	 * id again. A fixed fallback id is used when it is still null, so the log always gets a
	 * non-null id.
	 */
	private String getUserIdForStatistics(){
		
		String num = UserPreferences.getInstance().getUserId();
		if(num == null) {
			AppDelegated.getInstance().getUserIdFromServer();
			num = UserPreferences.getInstance().getUserId();
			if(num == null){
				num = "1234567890";
			}
		}
		
		return num;
	}

}
