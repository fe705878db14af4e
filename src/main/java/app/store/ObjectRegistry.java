/*
 * A process-wide map from document id to DocumentInfo: registerAll fills it and find reads it. The
 * ConcurrentHashMap lets threads register and look up at the same time.
 */
package app.store;

import app.signing.model.DocumentInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform's document descriptions, kept by document id for the signing steps that follow.
 */
public final class ObjectRegistry {

    private static final ObjectRegistry INSTANCE = new ObjectRegistry();
    private final Map<String, DocumentInfo> documents = new ConcurrentHashMap<>();

    private ObjectRegistry() {
    }

    public static ObjectRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * A null list, null entries and entries without an id are skipped. A repeated id replaces the
     * earlier entry, and nothing is ever removed.
     */
    public void registerAll(List<DocumentInfo> infos) {
        if (infos != null) {
            for (DocumentInfo info : infos) {
                if (info != null && info.getDocumentId() != null) {
                    documents.put(info.getDocumentId(), info);
                }
            }
        }
    }

    public DocumentInfo find(String id) {
        // ConcurrentHashMap throws on a null key, so a null id gets null here instead.
        return id == null ? null : documents.get(id);
    }
}
