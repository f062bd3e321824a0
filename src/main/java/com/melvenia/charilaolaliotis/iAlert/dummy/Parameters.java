/*
 * Wraps a raw `HashMap` so that callers store and read values under fixed string keys through
 * paired setters and getters. Each getter casts whatever sits under its key. An absent key yields
 * null, and a value of another type stored under that key throws `ClassCastException`. `addValue`
 * is the one method that builds structure: it creates the `VALUES` list on first use, then appends
 * a small code/value map to it on each call.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Since the class is a raw map, a plain put under any of these keys, such as "VALUES", shares
 * storage with the typed accessors and must store the type that the matching getter casts to.
 */
public class Parameters extends HashMap{
	public Parameters(){
		super();
	}
	/**
	 * Copies the mappings of hm, but nested lists and maps stay shared between the two objects.
	 */
	public Parameters(HashMap hm){
		super(hm);
	}		
		
	public void clearParameters(){
		super.clear();
	}	
	
	public void setUseTransactionHolder(boolean value ){
		put("USE_TRANS_HOLDER", value);			
	}
	
	public boolean getUseTransactionHolder(){
		// The cast unboxes to a primitive, so `setUseTransactionHolder` must have been called
		// first; otherwise the null from get makes this throw `NullPointerException`.
		return (boolean)get("USE_TRANS_HOLDER");
	}
	
	public void setProposalID(String value){
		put("PROPOSALID", value);			
	}
	
	public String getProposalID(){
		return (String)get("PROPOSALID");
	}
	
	public void setItemID(String value){
		put("ITEMID", value);			
	}
	public String getItemID(){
		return (String)get("ITEMID");
	}

	public void setProposalName(String value){
		put("PROPOSAL_NAME", value);			
	}
	
	public String getProposalName(){
		return (String)get("PROPOSAL_NAME");
	}
	
	public void setItemName(String value){
		put("ITEM_NAME", value);			
	}
	public String getItemName(){
		return (String)get("ITEM_NAME");
	}
	
	public void setProposalType(String value){
		put("PROPOSAL_TYPE", value);			
	}
	
	public String getProposalType(){
		return (String)get("PROPOSAL_TYPE");
	}
	
	public void setItemType(String value){
		put("ITEM_TYPE", value);			
	}
	
	public String getItemType(){
		return (String)get("ITEM_TYPE");
	}
	
	public void setSubType(String value){
		put("SUB_TYPE", value);		
	}
	
	public String getSubType(){
		return (String)get("SUB_TYPE");
	}	
	
	public void setSubGroupCode(String value){
		put("SUB_GROUP_CODE", value);		
	}
	
	public String getSubGroupCode(){
		return (String)get("SUB_GROUP_CODE");
	}			
	
	public void setSubGroupDescr(String value){
		put("SUB_GROUP_DESCR", value);		
	}
	
	public String getSubGroupDescr(){
		return (String)get("SUB_GROUP_DESCR");
	}	
	
	
	/**
	 * Each call appends a new map holding the entries "FBCODE" and "VALUE". Duplicate codes are
	 * kept as separate entries, so `addValue("A", 1)` followed by `addValue("A", 2)` leaves two
	 * maps in the list.
	 */
	public void addValue(String fbCode, Object value){
		ArrayList al = getValues();
		if (al == null){
			al = new ArrayList();
			// The new list is stored in this object before anything is added to it, so the append
			// below lands in the list that `getValues` returns.
			setValues(al);
		}		
		HashMap hm = new HashMap();
		hm.put("FBCODE", fbCode);
		hm.put("VALUE", value);				
		al.add(hm);
	}
	
	
	public void setPendingValues(ArrayList value ){
		put("PENDING_VALUES", value);			
	}

	public ArrayList getPendingValues(){
		return (ArrayList)get("PENDING_VALUES");
	}	
	
	
	/**
	 * Replaces the list outright. Later `addValue` calls append into the list object passed in
	 * here.
	 */
	public void setValues(ArrayList value ){
		put("VALUES", value);			
	}

	public ArrayList getValues(){
		return (ArrayList)get("VALUES");
	}
	
	public void setMessages(ArrayList value ){
		put("MESSAGES", value);			
	}

	public ArrayList getMessages(){
		return (ArrayList)get("MESSAGES");
	}	
	
	public void setView(Map value ){
		put("VIEW", value);			
	}
	
	public Map getView(){
		return (Map)get("VIEW");
	}
	
	public void setHeaderView(Map value ){
		put("HEADER_VIEW", value);			
	}
	
	public Map getHeaderView(){
		return (Map)get("HEADER_VIEW");
	}
	
	public void setPrefView(Map value ){
		put("PREF_VIEW", value);			
	}
	
	public Map getPrefView(){
		return (Map)get("PREF_VIEW");
	}	
	
	public void setCurrentScreen(String value ){
		put("SCREEN", value);
	}

	public void setUserName(String value ){
		// Key lookups match exactly, so "UserName" and "Password" differ from the all-caps style
		// of the other keys.
		put("UserName", value);
	}

	public void setPassword(String value ){
		put("Password", value);
	}
	public String getCurrentScreen(){
		return (String)get("SCREEN");
	}	
	
	public void setCurrentTab(String value ){
		put("TAB", value);			
	}

	public String getCurrentTab(){
		return (String)get("TAB");
	}		
	

	
	public void setReserved(Object value ){
		put("RESERVED", value);			
	}

	public Object getReserved(){
		// The cast has no effect, and the getter returns whatever was stored, null included.
		return (Object)get("RESERVED");
	}		
	
	public HashMap getSubItems(){
	return (HashMap)get("SUB_ITEMS");	
	}
	
	public void setSubItems(HashMap hm){
		put("SUB_ITEMS", hm);			
	}		
	
	
	public void setTableProperties(HashMap hm){
		put("TABLE_PROPS", hm);			
	}
	
	public HashMap getTableProperties(){
		return (HashMap)get("TABLE_PROPS");
	}		
	

	
	public void setQuestionDialog(ArrayList al ){
		put("QUESTION_DIALOG", al);			
	}

	public ArrayList getQuestionDialog(){
		return (ArrayList)get("QUESTION_DIALOG");
	}	
 
	
	
	public void setRefreshFBCodes(ArrayList al ){
		put("REFRESH_FBCODE_PROPS", al);			
	}
	
	public ArrayList getRefreshFBCodes(){
		return (ArrayList)get("REFRESH_FBCODE_PROPS");
	}		
	
	public void setDebugInfo(String value ){
		put("DEBUG_INFO", value);			
	}

	public String getDebugInfo(){
		return (String)get("DEBUG_INFO");
	}			
	
	/**
	 * Takes no argument and only ever stores true.
	 */
	public void setServletError(){
		put("SERVLET_ERROR", true);			
	}

	/**
	 * Returns the boxed value, which is null until `setServletError` has run, so callers see null
	 * rather than false for "no error".
	 */
	public Boolean getServletError(){
		return (Boolean)get("SERVLET_ERROR");
	}	
	
	
	public String getServletMessage() {
		return (String) this.get("SERVLET_MESSAGE");		
	}
	
	public void setServletMessage(String value) {
		put("SERVLET_MESSAGE", value);		
	}	
	
	public String getServletMessageDescr() {
		return (String)get("SERVLET_MESSAGE_DESCR");		
	}
	
	public void setServletMessageDescr(String value) {
		put("SERVLET_MESSAGE_DESCR", value);		
	}	

}
