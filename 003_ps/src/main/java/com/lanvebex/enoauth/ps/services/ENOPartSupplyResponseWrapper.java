/*
 * Builds the JSON response text returned for part-supply requests. Both add methods append objects
 * to one shared results array. Ticket entries carry the ticket url, the ticket, a fixed job ticket
 * value and the list of types. Imported-object entries pair a public id with its import id.
 * getResults wraps the array as {"results": [...]}.
 */
package com.lanvebex.enoauth.ps.services;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ENOPartSupplyResponseWrapper {
	/** Json Object Builder Factory */
	JsonBuilderFactory factory = Json.createBuilderFactory(null);
	
	JsonArrayBuilder results  = factory.createArrayBuilder();
	
	public ENOPartSupplyResponseWrapper(){
		
	}
	
	public void addTicketInfo(String ticketurl,String ticket,List<String> types){
		JsonObjectBuilder jsonBuilderJson = factory.createObjectBuilder();
		jsonBuilderJson.add("ticketurl", ticketurl);
		jsonBuilderJson.add("ticket", ticket);
		jsonBuilderJson.add("jobticket", "__fcs__jobTicket");
		JsonArrayBuilder arrBuilder = factory.createArrayBuilder();
		for(String type : types){
			arrBuilder.add(type);
		}
		jsonBuilderJson.add("types", arrBuilder);
		results.add(jsonBuilderJson);
	}
	
	public String getResults(){
		JsonObjectBuilder jsonBuilderJson = factory.createObjectBuilder();
		jsonBuilderJson.add("results", results);
		return jsonBuilderJson.build().toString();
	}
	
	public void addImportedObjects(Map<String,String> importObjectsMap){
		JsonObjectBuilder jsonBuilderJson = null;
		Set<String> keys = importObjectsMap.keySet();
		// One object is appended per map entry, for example {"id": public id, "importid": key}, in
		// the order of the map's key set.
		for(String importId:keys){
			String id = importObjectsMap.get(importId);
			jsonBuilderJson = factory.createObjectBuilder();
			jsonBuilderJson.add("id", id);
			jsonBuilderJson.add("importid", importId);
			results.add(jsonBuilderJson);
		}
	}
}
