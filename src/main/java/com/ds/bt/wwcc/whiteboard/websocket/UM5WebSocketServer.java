package com.ds.bt.wwcc.whiteboard.websocket;

import com.ds.bt.wwcc.whiteboard.text.UM5CollabWhiteBoard;

import java.io.StringReader;

import javax.enterprise.context.ApplicationScoped;
import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

// The java class will be hosted at the URI path "/UM5WhiteboardWS"
@ApplicationScoped
@ServerEndpoint("/UM5WhiteboardWS")
public class UM5WebSocketServer {

	// Handler of the current sessions and boards
	private static UM5SessionHandler sessionHandler = new UM5SessionHandler();

	// Counter of UM5CollabWhiteBoard created
	private static int boardCounter = 0;

	
	/**
	 * It intercepts the opening websocket event and it adds the new session
	 * to the current set of sessions
	 * @param session
	 */
	@OnOpen
	public void openWS(Session session) {
		sessionHandler.addSession(session);
	}

	
	/**
	 * It intercepts the closing websocket event and it removes the session
	 * (which is closing) from the current set of sessions
	 * @param session
	 */
	@OnClose
	public void closeWS(Session session) {
		sessionHandler.removeSession(session);
	}

	
	/**
	 * It listens for any errors during the websocket activity
	 * If an error occurs, it prints the error object - throwable error -
	 * if any
	 * @param error
	 */
	@OnError
	public void errorWS(Throwable error) {
		System.out.println("Error in UM5WebSocketServer :" + error);
		error.printStackTrace();
	}

	
	/**
	 * It listens for any messages coming to the websocket, given
	 * a specific session.
	 * It analyses the message and it retrieves any json contained within
	 * it.
	 * Accordingly with the action contained within the json message,
	 * the corresponding method of the session handler class gets called.
	 * @param message
	 * @param session
	 */
	@OnMessage
	public void messageWS(String message, Session session) {
		try (JsonReader reader = Json.createReader(new StringReader(message))) {
			JsonObject jsonMessage = reader.readObject();

			String action = jsonMessage.getString("action");
			if ("newBoard".equals(action)) {
				String idBoard = getNewBoardId();
				UM5CollabWhiteBoard newBoard = new UM5CollabWhiteBoard(idBoard, "WhiteBoard " + boardCounter);
				sessionHandler.addNewCollabBoard(newBoard);
				
			}			
			
			else if ("removeBoard".equals(action)) {
				String idBoard = jsonMessage.getString("id");
				sessionHandler.removeCollabBoard(idBoard);
			}
			
			else if ("addContent".equals(action)) {
				String idBoard = jsonMessage.getString("id");
				JsonObject jsonObj = jsonMessage.getJsonObject("content");
				sessionHandler.addContentToCollabBoard(idBoard, jsonObj);
			}
			
			else if ("updateContent".equals(action)) {
				String idBoard = jsonMessage.getString("id");
				JsonObject jsonObj = jsonMessage.getJsonObject("content");
				sessionHandler.updateContentOfCollabBoard(idBoard, jsonObj);
			}
			
			else if ("removeContent".equals(action)) {
				String idBoard = jsonMessage.getString("id");
				JsonObject jsonObj = jsonMessage.getJsonObject("content");
				sessionHandler.removeContentOfCollabBoard(idBoard, jsonObj);				
			}
			
			else if ("updateBoardTitle".equals(action)) {
				String idBoard = jsonMessage.getString("id");
				String newTitle = jsonMessage.getString("title");
				sessionHandler.updateTitleOfCollabBoard(idBoard, newTitle);	
			}
			
		}
	}

	
	/**
	 * It gives the id for a new CollabBoard
	 * @return
	 */
	private static synchronized String getNewBoardId() {
		return "board-" + boardCounter++;
	}

}
