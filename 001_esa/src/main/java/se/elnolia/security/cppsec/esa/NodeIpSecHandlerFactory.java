/*
 * Supplies NodeIpSecHandler instances: each call builds a new NodeIpSecHandlerImpl unless setStub
 * has stored a replacement, which every caller then shares.
 */
package se.elnolia.security.cppsec.esa;

import se.elnolia.security.cppsec.esa.logger.EsaMessageSender;

public class NodeIpSecHandlerFactory {

    private static NodeIpSecHandler nodeIpSecHandlerStub = null;

    private NodeIpSecHandlerFactory() {
    }

    public static NodeIpSecHandler getNodeIpSecHandler(
            EsaMessageSender esaMessageSender) {
        synchronized (NodeIpSecHandlerFactory.class) {
            // Both methods lock the class, so the next call sees a stub that was set, or cleared
            // with null.
            if (nodeIpSecHandlerStub == null)
                return new NodeIpSecHandlerImpl(esaMessageSender);
            else
                return nodeIpSecHandlerStub;
        }
    }

    public static void setStub(NodeIpSecHandler stub) {
        synchronized (NodeIpSecHandlerFactory.class) {
            nodeIpSecHandlerStub = stub;
        }
    }
}
