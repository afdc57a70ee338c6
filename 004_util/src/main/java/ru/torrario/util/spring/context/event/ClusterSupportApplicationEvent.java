package ru.torrario.util.spring.context.event;

import org.springframework.context.ApplicationEvent;

/**
 * Дополнение события функционалом возможности проверки принадлежности пришедшего события внутреннему потоку или
 * внешнему, а также работы с временем создания события.
 * Рассматривается в случае кластерной или иных распределенных систем, когда событие инициируется на узле (машине) A,
 * а обрабатывается узлом B. в таком случае для избежания дублирования обработки в зависимости от типа события
 * (в частности управляющие коды со стороны "привилегированных" обработчиков) важно учитывать факт "ретранслированности"
 * события.
 */
public abstract class ClusterSupportApplicationEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * New events are internal. Only externalCopy clears the flag.
	 */
	private boolean internal = true;
	private long originalTimestamp;
	
	{
		// Instance initializers run after super(source), so the timestamp set by ApplicationEvent
		// is already available here.
		originalTimestamp = getTimestamp();
	}

	protected ClusterSupportApplicationEvent(Object source) {
		super(source);
	}

	/**
	 * Создает и возвращает копию данного события с помощью стандартного {@linkplain #copy()} с дополнительной возможностью
	 * помечать данное событие как внешнее - устанавливая соответствующий {@linkplain #setInternal(boolean) внутренний} признак,
	 * а также сохранением времени создание оригинального события с помощью {@linkplain #setOriginalTimestamp(long)}.
	 * @return внешнее событие (ретранслируемое).
	 */
	public ClusterSupportApplicationEvent externalCopy() {
		// copy() must return a new instance, otherwise the setters below change this event.
		ClusterSupportApplicationEvent copy = copy();
		copy.setInternal(false);
		// The copy's own timestamp is its creation time, so the original one is carried over.
		// Copies of copies keep the very first value.
		copy.setOriginalTimestamp(getOriginalTimestamp());
		return copy;
	}

	/**
	 * Абстрактное создание копии события. Реализуется потомками (<i>например, с помощью механизмов клонирования</i>)
	 * и используется в {@linkplain #externalCopy()}.
	 * @return копия данного события
	 */
	public abstract ClusterSupportApplicationEvent copy();

	/**
	 * Идентификация принадлежности события <b>данного</b> узла.
	 * @return <code>true</code> - событие порождено на данном узле (в рамках одной JVM)
	 */
	public boolean isInternal() {
		return internal;
	}

	/**
	 * Получение исторического момента создания события (<b>всегда</b> в самый первый раз).
	 * При ретрансляции события, т.е. вызове его {@linkplain #externalCopy() копирования} будет выставляться точно таким
	 * же как в оригинале.
	 * <p>Ограничение: точность хронологии событий (при условии одинаковой работы часов на нодах кластера/системы) по
	 * меткам времени будет равна сете обмена между нодами кластера.</p>
	 * @return оригинальное время создания (порождения) события
	 */
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public void setOriginalTimestamp(long originalTimestamp) {
		this.originalTimestamp = originalTimestamp;
	}
}
