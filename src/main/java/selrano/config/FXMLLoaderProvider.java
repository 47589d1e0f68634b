package selrano.config;

import javafx.fxml.FXMLLoader;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Helper class to get the fxml loader with injected controller.
 * Uses the {@link AnnotationConfigApplicationContext} to retrieve all the controller
 * so they are based on spring.
 * 
 */
@Component
public class FXMLLoaderProvider {
	
	@Autowired
	private AnnotationConfigApplicationContext ctx;
	
	/**
	 * Returns the {@link FXMLLoader} with the given path
	 * @param path the location of the fxml, resolved relative to this class
	 * @return loader a {@link FXMLLoader} object
	 */
	public FXMLLoader getLoader(String path) {
		FXMLLoader loader = new FXMLLoader();
		loader.setControllerFactory(ctx::getBean);
		loader.setLocation(this.getClass().getResource(path));
		return loader;
	}
}
