package com.ds.bt.wwcc.whiteboard.websocket;

import com.ds.bt.wwcc.whiteboard.text.UM5CollabWhiteBoard;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.enterprise.context.ApplicationScoped;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.spi.JsonProvider;
import javax.websocket.Session;

@ApplicationScoped
public class UM5SessionHandler {
	//Set of current sessions
	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	
	//Set of whiteboards
	private final Set<UM5CollabWhiteBoard> boards = ConcurrentHashMap.newKeySet();

	/**
	 * It adds a session in the current list of sessions
	 * @param session
	 */
	public void addSession(Session session) {
		sessions.add(session);
		
		for(UM5CollabWhiteBoard board : boards) {			
			JsonObject jsonObj = createNewBoardJsonMessage(board);
			sendToSession(session, jsonObj);
		}
	}

	
	/**
	 * It removes a session from the current list of sessions
	 * @param session
	 */
	public void removeSession(Session session) {
		sessions.remove(session);
	}

	
	/**
	 * It adds a new UM5CollabWhiteBoard to the existing ones
	 * and it sends a json message to notify all the clients about
	 * @param board
	 */
	public void addNewCollabBoard(UM5CollabWhiteBoard board) {
		boards.add(board);
		
		JsonObject jsonObj = createNewBoardJsonMessage(board);	
		sendToAllSessions(jsonObj);
	}
	
	
	/**
	 * It removes a board, whose id equals idBoard, from the
	 * set of current boards and it sends a json message to notify
	 * all the clients about
	 * @param idBoard
	 */
	public void removeCollabBoard(String idBoard) {
		UM5CollabWhiteBoard board = getBoardById(idBoard);
		if(board!=null) {
			boards.remove(board);
		
			JsonObject jsonObj = createRemoveBoardJsonMessage(board);
			sendToAllSessions(jsonObj);
		}
	}
	
	
	/**
	 * It adds a new content, provided by the user (client - jsonObj),
	 * to a board having idBoard as identifier.
	 * @param idBoard
	 * @param jsonObj
	 */
	public void addContentToCollabBoard(String idBoard, JsonObject jsonObj) {	
		UM5CollabWhiteBoard board = getBoardById(idBoard);
		if(board!=null) {
			board.addContent(jsonObj);

			JsonObject jsonMsg = createUpdateBoardJsonMessage(board);
			sendToAllSessions(jsonMsg);			
		}		
	}
	
	
	/**
	 * It updates the content, of a board having idBoard as identifier,
	 * with the content provided by the user (client – jsonObj)
	 * @param idBoard
	 * @param jsonObj
	 */
	public void updateContentOfCollabBoard(String idBoard, JsonObject jsonObj) {
		UM5CollabWhiteBoard board = getBoardById(idBoard);
		if(board!=null) {		
			board.updateContent(jsonObj);

			JsonObject jsonMsg = createUpdateBoardJsonMessage(board);
			sendToAllSessions(jsonMsg);
		}
	}
	
	
	/**
	 * It removes the content, of a board having idBoard
	 * as identifier, provided by the user (client – jsonObj)
	 * @param idBoard
	 * @param jsonObj
	 */
	public void removeContentOfCollabBoard(String idBoard, JsonObject jsonObj) {
		UM5CollabWhiteBoard board = getBoardById(idBoard);
		if(board!=null) {	
			board.removeContentbyId(jsonObj.getString("id"));

			JsonObject jsonMsg = createUpdateBoardJsonMessage(board);
			sendToAllSessions(jsonMsg);			
		}
	}
	
	
	/**
	 * It updates the title of a board having idBoard as identifier.
	 * -- The newTitle is simply a string given by the user --
	 * @param idBoard
	 * @param newTitle
	 */
	public void updateTitleOfCollabBoard(String idBoard, String newTitle) {
		UM5CollabWhiteBoard board = getBoardById(idBoard);
		if(board!=null) {
			board.setTitle(newTitle);
		
			JsonObject jsonMsg = createUpdateBoardJsonMessage(board);
			sendToAllSessions(jsonMsg);
		}
	}
	
	
	/**
	 * It returns the board within the set of current boards,
	 * having idBoard as identifier.
	 * If the board is not found, null is returned
	 * @param idBoard
	 * @return
	 */
	private UM5CollabWhiteBoard getBoardById(String idBoard) {
		for(UM5CollabWhiteBoard board : boards) {
			if(board.getId().equals(idBoard))
				return board;				
		}
		return null;
	}
	
	
	/**
	 * It sends a json message to all the clients connected
	 * through a session.
	 * @param jsonObj
	 */
	private void sendToAllSessions(JsonObject jsonObj) {
		//Iterate over a copy: a failed send removes its session from the set
		for(Session session : new HashSet<>(sessions)) {
			sendToSession(session, jsonObj);
		}
	}
	
	
	/**
	 * It sends a json message to a specific client
	 * connected through session.
	 * @param session
	 * @param jsonObj
	 */
	private void sendToSession(Session session, JsonObject jsonObj) {
		try {
			//One send at a time on a session: the container refuses overlapping ones
			synchronized(session) {
				session.getBasicRemote().sendText(jsonObj.toString());
			}
		} catch (IOException | RuntimeException e) {
			removeSession(session);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * It returns a jsonArray from an internal content
	 * of the board provided (board).
	 * @param board
	 * @param provider
	 * @return
	 */
	private JsonArray boardContentToJsonArray(UM5CollabWhiteBoard board, JsonProvider provider) {
		List<JsonObject> listContent = board.getContent();
		JsonArrayBuilder jsonArrContent = provider.createArrayBuilder();
		for(JsonObject jsonObject : listContent) {
			jsonArrContent.add(jsonObject);
		}
		return jsonArrContent.build();
	}
	

	/**
	 * It creates a json message for notifying a new collab board
	 * has been created.
	 * It uses 'action' as json key, and 'newBoard' as
	 * its value.
	 * The json message - except the action - has the same format
	 * of the update message (id, title, content).
	 * @param board
	 * @return
	 */
	private JsonObject createNewBoardJsonMessage(UM5CollabWhiteBoard board) {
		JsonProvider provider = JsonProvider.provider();
		
		//Create content JsonArray
		JsonArray jsonArrayContent = boardContentToJsonArray(board, provider);		
		
		//Create message Json
		return provider.createObjectBuilder()
				.add("action", "newBoard")				
				.add("id", board.getId())
				.add("title", board.getTitle())
				.add("content", jsonArrayContent)
				.build();
	}
	
	
	/**
	 * It creates a json message for notifying a collab board
	 * has been removed.
	 * It uses 'action' as json key, and 'removeBoard' as
	 * its value.
	 * The only other field of the json message is the id of the board to be
	 * removed.
	 * @param board
	 * @return
	 */
	private JsonObject createRemoveBoardJsonMessage(UM5CollabWhiteBoard board) {
		JsonProvider provider = JsonProvider.provider();
		
		//Create message Json
		return provider.createObjectBuilder()
				.add("action", "removeBoard")				
				.add("id", board.getId())
				.build();
	}
	
	
	/**
	 * It creates a json message for notifying a collab board
	 * has been updated (both content and/or title).
	 * @param board
	 * @return
	 */
	private JsonObject createUpdateBoardJsonMessage(UM5CollabWhiteBoard board) {
		JsonProvider provider = JsonProvider.provider();
		
		//Create content JsonArray
		JsonArray jsonArrayContent = boardContentToJsonArray(board, provider);		
		
		//Create message Json
		return provider.createObjectBuilder()
				.add("action", "updateBoard")				
				.add("id", board.getId())
				.add("title", board.getTitle())
				.add("content", jsonArrayContent)
				.build();
	}
	
	
}
