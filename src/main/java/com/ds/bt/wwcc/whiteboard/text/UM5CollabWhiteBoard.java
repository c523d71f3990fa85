package com.ds.bt.wwcc.whiteboard.text;

import java.util.ArrayList;
import java.util.List;

import javax.json.JsonObject;

public class UM5CollabWhiteBoard {
	//Board id
	private String id;
	
	//Board title
	private String title;
	
	//Content (JSONs) of the board
	private List<JsonObject> content;
	
	//A variable to be used as a lock
	private Object lock = new Object();
	
	
	
	/**
	 * Constructor:
	 * It requires a board_id and a title to create a new UM5CollabWhiteBoard.
	 * From the very beginning a board is empty (no content).
	 * @param idBoard
	 * @param titleBoard
	 */
	public UM5CollabWhiteBoard(String idBoard, String titleBoard) {
		id = idBoard;
		title = titleBoard;
		content = new ArrayList<JsonObject>();
	}
	
	
	/**
	 * Return board id
	 * @return
	 */
	public String getId(){
		return id;
	}
	
	
	/**
	 * Return board title
	 * @return
	 */
	public String getTitle(){
		return title;
	}
	
	
	/**
	 * Sets a new title (String) for the board
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	/**
	 * Return a copy of the list of jsonObjects containing the board content
	 * @return
	 */
	public List<JsonObject> getContent(){
		synchronized(lock) {
			return new ArrayList<JsonObject>(content);
		}
	}
	
	
	/**
	 * It adds a new JSON object to the board content
	 * @param newJsonContent
	 */
	public void addContent(JsonObject newJsonContent) {
		synchronized(lock) {
			content.add(newJsonContent);
		}
	}
	
	
	/**
	 * A json object already existing in the content is
	 * updated to the new value (newJsonContent).
	 * @param newJsonContent
	 */
	public synchronized void updateContent(JsonObject newJsonContent) {
		String contentId = newJsonContent.getString("id");
		removeContentbyId(contentId);
		addContent(newJsonContent);
	}
	
	
	/**
	 * The content within the board having the same id of contentId
	 * is removed.
	 * @param contentId
	 */
	public void removeContentbyId(String contentId) {
		synchronized(lock) {		
			for(JsonObject jsonObject : content) {
				String idObj = jsonObject.getString("id", null);
				if(contentId.equals(idObj)) {
					content.remove(jsonObject);
					break;
				}
			}
		}
	}
	
}
