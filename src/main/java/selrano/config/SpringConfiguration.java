/*
 * Registers the application's controllers, views, document validator, updater and card discovery
 * helper as Spring beans. Each @Bean method builds its object with a no-argument constructor.
 * Under the default singleton scope, Spring calls each method once, and every injection point
 * shares that instance.
 */
package selrano.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import selrano.controller.DocumentPanelController;
import selrano.controller.SettingsPanelController;
import selrano.controller.SignVerifyPanelController;
import selrano.controller.TimestampServicePanelController;
import selrano.controller.TimestampTableViewController;
import selrano.model.document.DocumentValidator;
import selrano.update.Updater;
import selrano.utils.CardDiscoveryManager;
import selrano.view.ApplicationPreloader;
import selrano.view.EFormViewer;
import selrano.view.HtmlBrowser;
import selrano.view.PdfViewer;
import selrano.view.SceneNavigation;

/**
 * Spring Configuration. Configures all the Beans necessary for the SPRING IoC Container.
 */
@Configuration
@ComponentScan("src.selrano")
public class SpringConfiguration {
	/**
	 * FXMLLoaderProvider lives in this package, so it needs no import. Like every bean here it
	 * gets no constructor arguments, so any collaborators it needs cannot arrive through its
	 * constructor.
	 */
	@Bean
	public FXMLLoaderProvider fxmlLoaderProvider() {
		return new FXMLLoaderProvider();
	}
	
	@Bean
	public DocumentPanelController documentPanelController() {
		return new DocumentPanelController();
	}
	
	@Bean
	public SignVerifyPanelController signVerifyPanelController() {
		return new SignVerifyPanelController();
	}
	
	@Bean
	public TimestampTableViewController timestampTableViewController() {
		return new TimestampTableViewController();
	}
	
	@Bean
	public SettingsPanelController settingsPanelController() {
		return new SettingsPanelController();
	}
	
	@Bean
	public TimestampServicePanelController timestampServicePanelController() {
		return new TimestampServicePanelController();
	}
	
	@Bean
	public ApplicationPreloader applicationPreloader() {
		return new ApplicationPreloader();
	}
	
	@Bean
	public PdfViewer pdfViewer() {
		return new PdfViewer();
	}
	
	@Bean
	public EFormViewer eFormViewer() {
		return new EFormViewer();
	}
	
	@Bean
	public HtmlBrowser htmlBrowser() {
		return new HtmlBrowser();
	}
	
	/**
	 * Spring names a bean after its method, so this one is registered as SceneNavigation with a
	 * capital S. Lookups by name must use that spelling.
	 */
	@Bean
	public SceneNavigation SceneNavigation() {
		return new SceneNavigation();
	}
	
	@Bean
	public CardDiscoveryManager cardDiscoveryManager() {
		return new CardDiscoveryManager();
	}
	
	@Bean
	public DocumentValidator documentValidator() {
		return new DocumentValidator();
	}
	
	/**
	 * As with the other beans, this Updater is the one shared instance given to every class that
	 * injects it.
	 */
	@Bean
	public Updater updater() {
		return new Updater();
	}
}
