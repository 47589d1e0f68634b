/*
 * Replaces the default keyboard focus traversal of a root node with a fixed, wrapping order.
 * initNavigationTraversal builds the ordered list of nodes from the two panel controllers and the
 * window's top bar. It then installs an Algorithm that walks that list forward or backward until
 * it reaches a node that is both a traversal target and focus traversable.
 * addViewNavigationButtons later splices extra text fields into the same list, so it relies on the
 * list having been built first.
 */
package selrano.view;

import com.jfoenix.controls.JFXDecorator;
import com.sun.javafx.scene.ParentHelper;
import com.sun.javafx.scene.traversal.Algorithm;
import com.sun.javafx.scene.traversal.Direction;
import com.sun.javafx.scene.traversal.ParentTraversalEngine;
import com.sun.javafx.scene.traversal.TraversalContext;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import selrano.controller.DocumentPanelController;
import selrano.controller.SignVerifyPanelController;

@Component
public class SceneNavigation {

	/**
	 * Tab order of all navigable nodes, where list position alone decides the order; it stays null
	 * until initNavigationTraversal runs.
	 */
	private LinkedList<Node> allNodes;

	@Autowired
	private DocumentPanelController documentPanelController;

	@Autowired
	private SignVerifyPanelController signVerifyPanelController;

	/**
	 * Init Algorithm for navigation traversal, select first node after pressing Tab from the end
	 */
	public void initNavigationTraversal(Parent root) {
		initNodeList();
		Algorithm algorithm = new Algorithm() {

			@Override
			public Node select(Node owner, Direction dir, TraversalContext context) {
				// A node missing from the list is treated as index 0, so forward movement starts
				// at index 1 and backward movement starts at the last node.
				int ownerIndex = allNodes.indexOf(owner);
				if (ownerIndex == -1) {
					// cursor is out of edit documents area
					ownerIndex = 0;
				}
				int retNodeIndex = 0;
				int moveIndex = 1;
				if (dir.isForward()) {
					while (true) {
						// The modulo wraps past the end: with 12 nodes and the owner at 11,
						// moveIndex 1 gives index 0.
						retNodeIndex = (ownerIndex + moveIndex) % allNodes.size();
						if (context.getAllTargetNodes().indexOf(allNodes.get(retNodeIndex)) != -1 && allNodes.get(retNodeIndex).isFocusTraversable()) {
							break;
						}
						moveIndex++;
					}
				} else {
					while (true) {
						// Only the exact step to -1 is mapped to the last index; the reassignment
						// below shifts ownerIndex so that later steps keep counting down from
						// there.
						retNodeIndex = (ownerIndex - moveIndex == -1) ? allNodes.size() - 1 : ownerIndex - moveIndex;
						if (context.getAllTargetNodes().indexOf(allNodes.get(retNodeIndex)) != -1 && allNodes.get(retNodeIndex).isFocusTraversable()) {
							break;
						}
						if (ownerIndex - moveIndex == -1) {
							// go on from the last node: the next step selects the one before it
							ownerIndex = allNodes.size() - 1 + moveIndex;
						}
						moveIndex++;
					}
				}
				return allNodes.get(retNodeIndex);
			}

			@Override
			public Node selectLast(TraversalContext context) {
				// Requests for either end of the order are answered with fixed nodes: the sign
				// button here and the document tab pane below.
				return signVerifyPanelController.getSignDocumentButton();
			}

			@Override
			public Node selectFirst(TraversalContext context) {
				return documentPanelController.getDocumentTabPane();
			}
		};

		// Setting the engine on root makes the algorithm drive focus traversal inside that parent.
		ParentTraversalEngine pte = new ParentTraversalEngine(root, algorithm);
		ParentHelper.setTraversalEngine(root, pte);
	}

	private void initNodeList() {
		// The list is rebuilt from scratch on each call, which drops any fields inserted earlier
		// by addViewNavigationButtons.
		allNodes = new LinkedList<>();
		// first add nodes from documentPanelController
		allNodes.add(documentPanelController.getDocumentTabPane());
		allNodes.add(documentPanelController.getAddDocumentBtn());
		// -----------------------------------------------------------------------------
		// add nodes from signVerifyPanelController
		allNodes.add(signVerifyPanelController.getSignDocumentTab());
		allNodes.add(signVerifyPanelController.getAuthInfoTab());
		allNodes.add(signVerifyPanelController.getCertificateListView());
		allNodes.add(signVerifyPanelController.getAuthInfoTree());
		allNodes.add(signVerifyPanelController.getDocumentOutputTypeComboBox());
		allNodes.add(signVerifyPanelController.getAddTimestampCheckBox());
		allNodes.add(signVerifyPanelController.getAdvancedOptionsHyperlink());
		allNodes.add(signVerifyPanelController.getAddSignatureBtn());
		allNodes.add(signVerifyPanelController.getSignDocumentButton());
		// topbar buttons
		allNodes.addAll(((HBox) ((JFXDecorator) documentPanelController.getStage().getScene().getRoot()).getChildren().get(0)).getChildren());
		allNodes.add(documentPanelController.getMenuBtn());
	}

	public void addViewNavigationButtons() {
		List<Node> nodes = new ArrayList<>();
		for (Node n : documentPanelController.getHboxViewButtons().getChildren()) {
			if (n instanceof TextField && n.isFocusTraversable()) {
				nodes.add(n);
			}
		}
		// Index 1 places the fields right after the document tab pane. Each call inserts them
		// again, and indexOf then finds the first copy.
		allNodes.addAll(1, nodes);
	}

}
