package com.evsaza.lanrilin;

import com.evsaza.lanrilin.doc.LanriLinDocument;

import org.lanrilin.component.annotation.ComponentRole;
import org.lanrilin.model.reference.DocumentReference;

/**
 * A simple LanriLin adapter.
 */
@ComponentRole
public interface LanriLinAdapter
{
    /**
     * Check document is existing.
     *
     * @param documentReference the document to check
     * @return true or false depending if the document exists or not
     */
    boolean exists(DocumentReference documentReference);

    /**
     * Retrieve a document.
     *
     * @param defaultDocumentReference the default document
     * @return the wiki document
     * @throws LanriLinException error when trying to access a page on the wiki
     */
    LanriLinDocument getDocument(LanriLinDocument defaultDocumentReference) throws LanriLinException;

    /**
     * Save a wiki document.
     *
     * @param document the document to save
     * @param comment the comment to save
     * @param isMinorEdit is minor
     * @throws LanriLinException error when trying to save a page on the wiki
     */
    void saveDocument(LanriLinDocument document, String comment, boolean isMinorEdit) throws LanriLinException;

    /**
     * Delete a wiki document.
     *
     * @param document the document to delete
     * @param totalDelete do total delete
     * @throws LanriLinException error when trying to delete a page on the wiki
     */
    void deleteDocument(LanriLinDocument document, boolean totalDelete) throws LanriLinException;
}
