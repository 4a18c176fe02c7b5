package com.draralor.widget.tops.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.draralor.widget.tops.appdelegate.AppDelegated;
import com.draralor.widget.tops.model.MoreItemsUrls;
import com.draralor.widget.tops.model.UserId;
import com.draralor.widget.tops.model.UserPreferences;
import com.draralor.widget.tops.model.music.MusicTrack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que despacha el metodo correspondiente dependiendo de la operacion que se invoque.
 * 
 */
public class Server {

	// operationid

	/** Operacion para obtener un id de usuario */
	public static final int OPERATION_GET_UNIQUE_USER_ID = 0;

	/** Operacion para enviar las estadisticas de la aplicacion */
	public static final int OPERATION_SEND_USAGE_STATISTIC = 1;

	public static final int OPERATION_GET_MORE_ITEMS_URLS = 2;

	public static final int OPERATION_GET_MUSIC_ITEMS = 3;


	// operation-path

	public static String[] OPERATIONS_PATH;

	public static final String EVENT_URL_PARAM = "date";
	public static final String NEWS_ID_PARAM = "id";
	public static final String NEWS_DETAIL_URL_PARAM = "url";
	public static final String IMAGE_URL = "imageUrl";
	public static final String IMAGE_SIZE = "size";
	public static final int IMAGE_SIZE_POSTER = 100;
	public static final int IMAGE_SIZE_CARROUSEL = 30;
	public static final String SPORT_ID_PARAM = "id";
	public static final String NEWS_TYPE_PARAM = "type";

	/**
	 * Objeto ClienteHttp encargado de realizar las peticiones al servidor
	 */
	private static ClienteHttp clienteHttp = null;

	static {
		// Runs once when the class loads, so OPERATIONS_PATH is filled before any static or
		// instance use of Server.
		setupProductionServer();
	}

	/**
	 * Configura los objetos necesarios para iniciar la operacion en el servidor de produccion
	 */
	private static void setupProductionServer() {		
		// Array positions must match the OPERATION_* values, because getOperationUrl and every
		// operation method index this array by those constants.
		OPERATIONS_PATH = new String[] { 

				"http://widgets.example/users/encuentra_o_crea/"+1+".json",//OPERATION_GET_UNIQUE_USER_ID
				"http://widgets.example/transactions/report_transaction/%s.json?",//OPERATION_SEND_USAGE_STATISTIC
				"http://widgets.example/ideasMas.json",//OPERATION_GET_MORE_ITEMS_URLS
				"http://www.claromusica.com/api/top/releases/channel/wap/ct/mx/category/lanzamientos/general/appid/YOUR_APP_ID"//OPERATION_GET_MUSIC_ITEMS
		};
	}

	/**
	 * Metodo que regresa la ruta del servidor al que se realizara la peticion
	 * @param operation El identificador de a operacion
	 * @return La URL del servidor para realizar la petici&oacute;n
	 */
	public static String getOperationUrl(int operation) {		
		// operation must be 0 to 3, one of the OPERATION_* constants. Any other value throws
		// ArrayIndexOutOfBoundsException.
		return OPERATIONS_PATH[operation];
	}

	/**
	 * Crea un Objeto Server
	 */
	public Server() {
		// clienteHttp is static, so each new Server replaces the client shared by all instances.
		// cancelNetworkOperations on any instance aborts the most recently created one.
		clienteHttp = new ClienteHttp(AppDelegated.getInstance().getApplicationContext());
	}

	/**
	 * Realiza una llamada al la operacion de red especificada por parametro
	 *
	 * @param operationId
	 *            El identificador de la operacion que sera llamada, este identificador debe de
	 *            coincidir con una de las operaciones declaradas en esta clase
	 * @param params
	 *            El objeto Hashtable que contiene los parametros de la operacion. La llave es el
	 *            nombre del parámetro a pasar.
	 * @throws IOException
	 *             Si ocurre un error al realizar la operacion solicitada
	 * @throws ParsingException
	 *             Si ocurre durante el parsero de la informacion obtenida del servidor
	 * @throws URISyntaxException
	 */
	public ServerResponse doNetworkOperation(int operationId, Hashtable<String, Object> params) throws IOException,
	ParsingException, URISyntaxException {

		ServerResponse response = null;

		// An operationId with no matching case falls through, and the method returns null instead
		// of throwing.
		switch (operationId) {

		// In every case the original IOException is only printed. The exception rethrown to the
		// caller carries just the operation id.
		case OPERATION_GET_UNIQUE_USER_ID:
			try {
				response = getUniqueUserId(params);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new IOException("Error when invoking operation id " + operationId);
			}
			break;

		case OPERATION_SEND_USAGE_STATISTIC:
			try {
				response = sendUsageStatisticOperation(params);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new IOException("Error when invoking operation id " + operationId);
			}

			break;

		case OPERATION_GET_MORE_ITEMS_URLS:
			try {
				response = getMasUrls(params);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new IOException("Error when invoking operation id " + operationId);
			}

			break;

		case OPERATION_GET_MUSIC_ITEMS:
			try {
				response = getMusicItems();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw new IOException("Error when invoking operation id " + operationId);
			}

			break;
		}
		return response;

	}

	/**
	 * Metodo que obtiene un identificador unico de usuario por parte del servidor
	 * @param params La Lista de parametros a anexar
	 * @return El objeto ServerResponse con la respuesta de la peticion realizada
	 * @throws IOException Si ocurre un error con la operaci&oacute;n
	 * @throws ParsingException Si ocurre un error al parsear la informaci&oacute;n
	 * @throws URISyntaxException Si se presenta un error al formar el URL
	 */
	public ServerResponse getUniqueUserId(Hashtable<String, Object> params) throws IOException,
	ParsingException, URISyntaxException {

		// The one-argument constructor leaves error-code handling on, so a null body is reported
		// as OPERATION_ERROR.
		ServerResponse response = new ServerResponse(new UserId());
		// With no arguments, String.format returns this URL unchanged because it has no format
		// specifiers. Only the statistics URL has a %s slot.
		String operationUrl = String.format(OPERATIONS_PATH[OPERATION_GET_UNIQUE_USER_ID]);
		clienteHttp.invokeOperationid(operationUrl, params, response);
		return response;
	}

	/**
	 * Operacion para obtener las URLs que se mostraran en la pantalla de "ver mas"
	 * @param params Los parametros que se mandanran en la solicitud
	 * @return El objeto ServerResponse que contiene la respuesta del servidor
	 * @throws IOException Si ocurre un error con la operaci&oacute;n
	 * @throws ParsingException Si ocurre un error al parsear la informaci&oacute;n
	 * @throws URISyntaxException Si se presenta un error al formar el URL
	 */
	public ServerResponse getMasUrls(Hashtable<String, Object> params) throws IOException,
	ParsingException, URISyntaxException {
		MoreItemsUrls moreItemsUrls = new MoreItemsUrls();
		// Error-code handling is off, so even a null body is marked successful and handed to
		// MoreItemsUrls, if it is a ParsingHandler.
		ServerResponse response = new ServerResponse(moreItemsUrls, false);

		String operationUrl = String.format(OPERATIONS_PATH[OPERATION_GET_MORE_ITEMS_URLS]);

		clienteHttp.invokeOperationid(operationUrl, params, response);

		return response;
	}

	/**
	 * Metodo que envia las estadisticas de uso de la aplicacion
	 * @param params La Lista de parametros a anexar
	 * @return El objeto ServerResponse con la respuesta de la peticion realizada
	 * @throws IOException Si ocurre un error con la operaci&oacute;n
	 * @throws ParsingException Si ocurre un error al parsear la informaci&oacute;n
	 * @throws URISyntaxException Si se presenta un error al formar el URL
	 */
	public ServerResponse sendUsageStatisticOperation(Hashtable<String, Object> params)
			throws IOException, ParsingException, URISyntaxException {

		ServerResponse response = new ServerResponse();

		String userId = UserPreferences.getInstance().getUserId();
		// If no id is stored, one is requested from the server and the preference is read again.
		// If it is still null, a fixed id is used so the %s slot is always filled.
		if(userId == null){
			AppDelegated.getInstance().getUserIdFromServer();

			userId =  UserPreferences.getInstance().getUserId();
			if(userId == null){
				userId =  "1234567890";
			}
		}
		// create url for operation
		String operationUrl = String.format(OPERATIONS_PATH[OPERATION_SEND_USAGE_STATISTIC], userId);

		clienteHttp.invokeOperation(operationUrl, params, response);
		return response;
	}

	/**
	 * Metodo para obtener la lista de canciones
	 * @return El objeto ServerResponse con la respuesta de la peticion realizada
	 * @throws IOException Si ocurre un error con la operaci&oacute;n
	 * @throws ParsingException Si ocurre un error al parsear la informaci&oacute;n
	 * @throws URISyntaxException Si se presenta un error al formar el URL
	 */
	public ServerResponse getMusicItems()
			throws IOException, ParsingException, URISyntaxException {

		MusicTrack musicTrack = new MusicTrack();
		// As with getMasUrls, a null body is still marked successful and passed on to the
		// MusicTrack handler.
		ServerResponse response = new ServerResponse(musicTrack, false);
		String operationUrl = String.format(OPERATIONS_PATH[OPERATION_GET_MUSIC_ITEMS]);
		// This operation sends no request parameters.
		clienteHttp.invokeOperationid(operationUrl, null, response);
		return response;
	}

	/**
	 * Cancela todas las operaciones de red del objeto
	 */
	public void cancelNetworkOperations() {
		clienteHttp.abort();
	}

	/**
	 * Obtiene la direccion ip del dispositivo
	 *
	 * @param useIPv6
	 *            Utilizar IPv6
	 * @param useIPv4
	 *            Utilizar IPv4
	 * @return La dirección ip del dispositivo
	 */
	public static String getLocalIpAddress(boolean useIPv6, boolean useIPv4) {

		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					// The first non-loopback address of a requested family is returned, in the
					// order interfaces and addresses are enumerated. With both flags true,
					// whichever family appears first wins.
					if (!inetAddress.isLoopbackAddress()) {

						String ip = inetAddress.getHostAddress();

						if (InetAddressUtils.isIPv4Address(ip) && useIPv4) {

							return ip;
						} else if (InetAddressUtils.isIPv6Address(ip) && useIPv6) {

							// For example, "fe80::1%wlan0" becomes "fe80::1".
							int delim = ip.indexOf('%'); // drop the scope id suffix
							if (delim >= 0) {
								ip = ip.substring(0, delim);
							}

							return ip;
						}

						// An address of a family that was not requested is logged and skipped, and
						// the search continues.
						Log.w("Server getIp", "Got ip: " + ip + " but wasn't processed");
					}
				}
			}
		} catch (Exception ex) {
			Log.e("IP Address", ex.toString());
		}

		// The result is an empty string when no address matches or when the enumeration throws.
		return "";
	}

	/**
	 * Comprueba si se tiene una conexion de internet
	 * @param ctx El contexto de la aplicacion
	 * @return {@code true} si se tiene una conexion de internet; {@code false} de lo contrario
	 */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no active network. A network that is
		// still connecting also counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	/**
	 * Envia por POST un objeto JSON con los datos y la informacion adicional bajo la llave "info".
	 * @param Url La URL del servicio
	 * @param dataHash Los datos a enviar
	 * @param infoHash La informacion adicional
	 * @return El cuerpo de la respuesta, o {@code null} si ocurre un error de red
	 * @throws JSONException Si no se puede armar el objeto JSON
	 */
	public static String callPostServiceMails(String Url,
			Hashtable<String, Object> dataHash, Hashtable<String, Object> infoHash) throws JSONException {
		String result = null;
		StringEntity entity = null;
		HttpClient httpclient = new DefaultHttpClient();
		((DefaultHttpClient) httpclient).setRoutePlanner(new ProxySelectorRoutePlanner(httpclient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		HttpPost httppost = new HttpPost(Url);
		httppost.setHeader("Content-Type", "application/json");
		try {
			JSONObject jsonObj = new JSONObject(dataHash);
			JSONObject infoObj = new JSONObject(infoHash);
			// The extra data goes under the "info" key of the same object, so an "info" entry in
			// dataHash is replaced.
			jsonObj.put("info", infoObj);
			entity = new StringEntity(jsonObj.toString(), "UTF-8");
			entity.setContentType("application/json");
			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);


			String line = "";
			StringBuffer sb = new StringBuffer("");
			String NL = System.getProperty("line.separator");

			// The body is always decoded as UTF-8, whatever charset the response declares.
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			while ((line = in.readLine()) != null) {
				// Every line, including the last, gets the platform line separator. The result
				// therefore ends with one, and the original line endings are not kept.
				sb.append(line + NL);
			}
			in.close();
			result = sb.toString();
		} catch (ClientProtocolException e) {	
			e.printStackTrace();
		} catch (IOException e) {		
			e.printStackTrace();
		} finally {
			// Closes the client's connections, with the response stream, however the call ended.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
}
