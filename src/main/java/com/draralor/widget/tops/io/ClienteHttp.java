package com.draralor.widget.tops.io;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * Clase que realiza las peticiones de las operaciones de Server y entrega el cuerpo de la
 * respuesta a su ServerResponse.
 */
public class ClienteHttp {

	/** La conexion en curso, para poder abortarla */
	private volatile HttpURLConnection connection;

	public ClienteHttp(Context context) {
	}

	/**
	 * Invoca una operacion; igual que invokeOperation.
	 */
	public void invokeOperationid(String url, Hashtable<String, Object> params, ServerResponse response)
			throws IOException, ParsingException {
		invokeOperation(url, params, response);
	}

	/**
	 * Hace un GET al URL con los parametros como query tal como vienen (los que llaman ya los
	 * codifican) y entrega el cuerpo a response.process. Un URL que termina en '?' los recibe
	 * directamente.
	 * @throws IOException Si la llamada falla o no responde 200
	 */
	public void invokeOperation(String url, Hashtable<String, Object> params, ServerResponse response)
			throws IOException, ParsingException {
		StringBuilder query = new StringBuilder(url);
		if (params != null && !params.isEmpty()) {
			if (!url.endsWith("?")) {
				query.append(url.indexOf('?') < 0 ? '?' : '&');
			}
			String separator = "";
			for (Map.Entry<String, Object> param : params.entrySet()) {
				query.append(separator).append(param.getKey()).append('=').append(param.getValue());
				separator = "&";
			}
		}
		HttpURLConnection current = (HttpURLConnection) new URL(query.toString()).openConnection();
		connection = current;
		try {
			response.process(WebServiceInvoker.readBody(current));
		} finally {
			current.disconnect();
			connection = null;
		}
	}

	/**
	 * Detiene la llamada en curso, si hay una.
	 */
	public void abort() {
		HttpURLConnection current = connection;
		if (current != null) {
			current.disconnect();
		}
	}
}
