/*
 * Declares the SOAP contract of the core governance service: six operations that add, update or
 * remove nodes and edges and return nothing, plus a query that returns a response. The bare
 * parameter style makes each message body exactly the one element named by @WebParam.
 * CoreGovClient builds its proxy from this interface and NS.
 */
package fr.belmerix.gind.gov.core_gov;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

/**
 * Core governance port: changes and queries on the knowledge graph of a collaboration.
 */
@WebService(name = "CoreGov", targetNamespace = CoreGov.NS)
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface CoreGov {

	/**
	 * Namespace of every request and response element, and of the service QName that CoreGovClient
	 * looks up, so it must match the published WSDL.
	 */
	String NS = "http://www.gind.belmerix.fr/gov/core_gov";

	@WebMethod
	void addNode(@WebParam(name = "addNode", targetNamespace = NS, partName = "parameters") GJaxbAddNode request);

	@WebMethod
	void updateNode(@WebParam(name = "updateNode", targetNamespace = NS, partName = "parameters") GJaxbUpdateNode request);

	@WebMethod
	void removeNode(@WebParam(name = "removeNode", targetNamespace = NS, partName = "parameters") GJaxbRemoveNode request);

	@WebMethod
	void addEdge(@WebParam(name = "addEdge", targetNamespace = NS, partName = "parameters") GJaxbAddEdge request);

	@WebMethod
	void updateEdge(@WebParam(name = "updateEdge", targetNamespace = NS, partName = "parameters") GJaxbUpdateEdge request);

	@WebMethod
	void removeEdge(@WebParam(name = "removeEdge", targetNamespace = NS, partName = "parameters") GJaxbRemoveEdge request);

	/**
	 * The only operation with a result, whose body is a queryResponse element in the same
	 * namespace.
	 */
	@WebMethod
	@WebResult(name = "queryResponse", targetNamespace = NS, partName = "parameters")
	GJaxbQueryResponse query(@WebParam(name = "query", targetNamespace = NS, partName = "parameters") GJaxbQuery request);
}
