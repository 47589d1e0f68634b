package selrano.view;

import javafx.scene.control.ListCell;

import selrano.model.DocumentType;

/**
 * Cell showing the output document type in the combo box.
 */
public class DocumentTypeComboBoxCell extends ListCell<DocumentType> {

	@Override
	protected void updateItem(DocumentType item, boolean empty) {
		super.updateItem(item, empty);
		setText(item == null || empty ? null : item.toString());
	}
}
