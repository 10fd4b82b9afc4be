/*
 * Serializable message header with id, subject, sender, date and read/archived flags kept as
 * strings, plus two parse methods that build new Message objects from a JSON array. The parse
 * methods ignore the receiving instance's own fields, so a Message from the no-arg constructor can
 * call them. An entry that fails to parse is logged and skipped, and the remaining entries are
 * still read in array order.
 */
package ae.calvaza.gov.tdrajs.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Serializable{

	   private static final long serialVersionUID = 999920459543553031L;
	   
	  private String message_id;
	  private String message_subject;
	  private String message_sender;
	  private String message_date;
      private String message_isRead;
      private String message_isArchived;


  public Message(){}

  /**
   * isRead and isArchived stay null with this constructor.
   */
  public Message(String id, String subject, String sender, String date) {
      super();
    this.message_id =  id;
    this.message_subject = subject;
    this.message_sender = sender;
    this.message_date=date;
  }


  public Message(String id, String subject, String sender, String date, String isRead, String isArchived) {
      super();
      this.message_id =  id;
      this.message_subject = subject;
      this.message_sender = sender;
      this.message_date=date;
      this.message_isRead = isRead;
      this.message_isArchived = isArchived;
  }

  public String getDate() {
    return this.message_date;
  }

  public String getId() {
    return this.message_id;
  }

  public String getIsRead(){
      return this.message_isRead;
  }

  public String getSender() {
    return this.message_sender;
  }

  public String getSubject() {
    return this.message_subject;
  }

  /**
   * Each entry must contain all six keys as present values, and one missing key drops only that
   * entry. A null array gives an empty list rather than null.
   */
  public List<Message> parseMessages(JSONArray jsonArr){
      List<Message> mList = new ArrayList<Message>();

      if(jsonArr != null){
          for(int i = 0; i < jsonArr.length(); i++){
              try{
                  // getJSONObject throws for an element that is not an object, which skips just
                  // that element.
                  JSONObject jsonObj = jsonArr.getJSONObject(i);

                  if(jsonObj.getString("messageId") != null){
                      mList.add(new Message(jsonObj.getString("messageId"),
                              jsonObj.getString("messageSubject"),
                              jsonObj.getString("sender"),
                              jsonObj.getString("messageDate"),
                              jsonObj.getString("read"),
                              jsonObj.getString("is_archived")));
                  }

              }catch(JSONException e){
                  // Only the exception message is logged, not the index of the entry that failed.
                  Log.d("mydebug", "Message Model error " + e.getMessage());
              }
          }
      }
      return mList;
  }

    /**
     * Reads only four keys, so entries lacking read or is_archived are still kept, and their
     * isRead stays null.
     */
    public List<Message> parseMessagesBasic(JSONArray jsonArr, boolean archiveSelectFlag){
        List<Message> mList = new ArrayList<Message>();

        if(jsonArr != null){
            for(int i = 0; i < jsonArr.length(); i++){
                try{
                    JSONObject jsonObj = jsonArr.getJSONObject(i);

                    if(jsonObj.getString("messageId") != null){
                        mList.add(new Message(jsonObj.getString("messageId"),
                                jsonObj.getString("messageSubject"),
                                jsonObj.getString("sender"),
                                jsonObj.getString("messageDate")));

                    }

                }catch(JSONException e){
                    Log.d("mydebug", "Message Model error " + e.getMessage());
                }
            }
        }
        return mList;
    }
}
