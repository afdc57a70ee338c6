package ru.torrario.util.config;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.Ordered;

import ru.torrario.util.io.IOUtils;

/**
 * Класс обработчик событий приложения
 * <P>
 * На этапе {@link #postProcessBeanFactory(ConfigurableListableBeanFactory) Post-процессинга}, если каталог
 * резервирования существует и не пуст, сжимает его в zip-архив в основной папке, после чего удаляет каталог
 */
public class DirectoryBackupPostProcessor implements BeanFactoryPostProcessor, Ordered {

	/**
	 * The archive is named after the backup directory, e.g. "saved" gives "saved.zip" inside path.
	 */
	public static final String ZIP_EXTENSION = ".zip";
	
	// Приоритет, с которым срабатывает обработчик события
	private int order = 0;
	// Путь папки, контент которой необходимо сохранить в архив
	private File backupPath;
	// Путь папки, в которой необходимо сохранить архив
	private File path;
	
	
	/**
	 * Присваивает папку, контент которой необходимо сохранить
	 * 
	 * @param backupPath 
	 */
	public void setBackupPath(File backupPath) {
		this.backupPath = backupPath;
	}
	
	/**
	 * Присваивает основную папку
	 * 
	 * @param path 
	 */
	public void setPath(File path) {
		this.path = path;
	}

	public void setOrder(int order) {
		this.order = order;
	}	
	
	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		// Does nothing when backupPath is unset, missing or a plain file.
		if (backupPath == null || !backupPath.exists() || !backupPath.isDirectory()) return;
		
		try {			
			// Если контент существует, производим сжатие
			if (backupPath.list().length != 0) IOUtils.compressDirectory(backupPath, new File(path, backupPath.getName() + ZIP_EXTENSION));
			// Удаляем папку с распакованным контентом
			FileUtils.deleteDirectory(backupPath);
		} catch (IOException ex) {
			// A fatal bean exception aborts context startup.
			throw new FatalBeanException(String.format("Error backupping directory '%s': %s", backupPath.getAbsolutePath(), ex.getMessage()), ex);
		}
	}
	
}
