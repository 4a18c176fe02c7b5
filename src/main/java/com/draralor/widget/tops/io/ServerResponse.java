package com.draralor.widget.tops.io;

import java.io.IOException;

/**
 * Clase que Handler para procesar la respuesta obtenida de la peticion de una operacion al servidor.
 *
 */
public class ServerResponse implements ParsingHandler {

	private static final long serialVersionUID = 1L;

	/** Error en la operacion */
	public static final int OPERATION_ERROR = 0x02;

	public static final int OPERATION_WARNING = 0x01;

	public static final int OPERATION_SUCCESSFUL = 0x00;

	/**
	 * Codigo de actualizacion opcional de la aplicaci&oacute;n
	 */
	public static final int OPERATION_OPTIONAL_UPDATE = 0x03;

	/** Codigo de operacion desconocido */
	public static final int OPERATION_STATUS_UNKNOWN = -1000;


	/** Indicador de que la sesion en el servidor ha expirado por lo que es necesario volver a iniciar sesion. */
	public static final int OPERATION_SESSION_EXPIRED = -100;

	/** Codigo del mensaje de respuesta */
	private int messageCode = OPERATION_STATUS_UNKNOWN;

	/**El texto con el mensaje de la respuesta */
	private String messageText = null;

	/** URL de la actualizacion */
	private String updateURL = null;

	/** Objeto de respuesta de la peticion recibida */
	private Object responseHandler = null;

	/** Indica si se debe verificar el codigo de error para hacer el procesamiento de la respuesta */
	private boolean manageErrorCodes;

	/**
	 * Crea un objeto vacio ServerResponse.
	 */
	public ServerResponse() {
		// Error-code handling is on by default. The two-argument constructor can turn it off, and
		// the three-argument one leaves it off.
		manageErrorCodes = true;
	}

	/**
	 * Crea un objeto ServerResponse con el codigo del mensaje, el texto del mensaje y el objeto que
	 * contendra la respuesta.
	 * 
	 * @param messageCode
	 *            El codigo del mensaje de respuesta
	 * @param messageText
	 *            El texto del mensaje de respuesta
	 * 
	 * @param handler
	 *            El objeto que contendra la respuesta en caso de recibir una respuesta correcta
	 */
	public ServerResponse(int messageCode, String messageText, Object handler) {
		// This constructor does not call this(), so manageErrorCodes stays false and process never
		// sets OPERATION_ERROR.
		this.messageCode = messageCode;
		this.messageText = messageText;
		this.responseHandler = handler;
	}

	/**
	 * Crea un objeto ServerResponse con el objeto que contendra la respuesta
	 * 
	 * @param handler
	 *            El objeto que contendra la respuesta en caso de recibir una respuesta correcta
	 */
	public ServerResponse(Object handler) {
		// Chains to the no-argument constructor so error-code handling starts on.
		this();
		this.responseHandler = handler;
	}

	/**
	 * 
	 * @param handler
	 *            El objeto que contendra la respuesta en caso de recibir una respuesta correcta
	 * @param manageErrorCodes
	 *            Si el objeto ServerResponse verificara el codigo de error de la operacion para realizar el
	 *            parsero
	 */
	public ServerResponse(Object handler, boolean manageErrorCodes) {
		this(handler);
		this.manageErrorCodes = manageErrorCodes;
	}

	/**
	 * Obtiene el codigo del mensaje de respuesta obtenido del servidor
	 * 
	 * @return El codigo del mensaje de respuesta
	 */
	public int getMessageCode() {
		// This is OPERATION_STATUS_UNKNOWN until process runs, unless a code was given to the
		// constructor. process itself only sets OPERATION_SUCCESSFUL or OPERATION_ERROR.
		return this.messageCode;
	}

	/**
	 * Obtiene el texto del mensaje de respuesta obtenido del servidor
	 * 
	 * @return El texto del mensaje de respuesta
	 */
	public String getMessageText() {
		return this.messageText;
	}

	/**
	 * Regresa el objeto con la respuesta del servidor parseada
	 * 
	 * @return El objeto de respuesta parseado
	 */
	public Object getResponse() {
		return responseHandler;
	}

	/**
	 * Regresa la URL de actualizacion indicada por el servidor
	 * 
	 * @return La URL de actualizacion
	 */
	public String getUpdateURL() {

		return this.updateURL;
	}

	/**
	 * Parsea la informacion obtenida del servidor
	 * 
	 * @param serverResponse
	 *            El objeto ServerResponse
	 * @throws IOException
	 *             Si ocurre una excepcion
	 * @throws ParsingException
	 *             Si ocurre una excepcion durante el parsero
	 */
	@Override
	public void process(String serverResponse) throws IOException, ParsingException {
		// A null body counts as an error only when manageErrorCodes is set. Otherwise, and for any
		// non-null body, the code becomes OPERATION_SUCCESSFUL. The body, null included, is then
		// forwarded to the handler if it is a ParsingHandler. No status value inside the body is
		// inspected.
		if( manageErrorCodes && serverResponse==null ){
			messageCode = OPERATION_ERROR;
		}
		else{
			messageCode = OPERATION_SUCCESSFUL;
			// parsear el objeto de respuesta si es ParsingHandler
			if (responseHandler != null && responseHandler instanceof ParsingHandler) {
				((ParsingHandler) responseHandler).process(serverResponse);
			}
		}
	}
}
