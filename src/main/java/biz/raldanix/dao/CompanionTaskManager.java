package biz.raldanix.dao;

import biz.raldanix.base.Databean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Manager for companion tasks. Holds the tasks to create, update, delete or
 * read companion databeans, so that related databeans can be handled together
 * with the main databean, either in the same or in a new transaction and
 * before or after the main operation.
 */
public class CompanionTaskManager implements java.io.Serializable {

	/**
	 * Holds companion tasks for a main databean. Each task has a type, a post flag (run after or
	 * before the main operation) and a newTrx flag (run in a new or the same transaction).
	 */
	private static final long serialVersionUID = 5839553004186540779L;

	/**
	 * Constant for type of create
	 */
	public static final String CREATE = "create";

	/**
	 * Constant for type of read
	 */
	public static final String READ = "read";

	/**
	 * Constant for type of update
	 */
	public static final String UPDATE = "update";

	/**
	 * Constant for type of delete
	 */
	public static final String DELETE = "delete";

	
	/**
	 * constant for a new transaction
	 */
	public static final boolean NEW_TRX = true;
	
	/**
	 * constant for a same transaction
	 */
	public static final boolean SAME_TRX = false;
	
	/**
	 * constant for post current load
	 */
	public static final boolean POST_OP = true;
	
	/**
	 * constant for pre current load
	 */
	public static final boolean PRE_OP = false;
	
	/**
	 * Collection of tasks to be performed
	 */
	private Collection<Task> tasks;

	/**
	 * Getter for tasks.
	 * 
	 * @return
	 */
	public Collection<Task> getTasks() {
		// Returns the held collection itself, so changes made through it are seen by this manager.
		// It is null until a task is inserted or a collection is set.
		return this.tasks;
	}

	/**
	 * Setter for tasks.
	 * 
	 * @param tasks
	 */
	public void setTasks(Collection<Task> tasks) {
		// Replaces the whole collection. A null argument leaves the manager in the same state as
		// clear().
		this.tasks = tasks;
	}

	/**
	 * Inserts a new task.
	 * 
	 * 
	 * @param task
	 */
	public void insertTask(Task task) {
		// Null tasks are dropped silently rather than stored.
		if (task == null) {
			return;
		}
		// The list is created on the first insert. A LinkedList keeps insertion order, and
		// getPreTasks and getPostTasks preserve that order.
		if (this.tasks == null) {
			this.tasks = new LinkedList<Task>();
		}
		this.tasks.add(task);
	}

	/**
	 * Convenience method to create a new task to create a component of the
	 * databean.
	 * 
	 * @param bean
	 */
	public void insertCreateTask(Databean bean) {
		// All four insert helpers build a task with post and newTrx both false. A task added here
		// is therefore returned by getPreTasks(false) and never by getPostTasks.
		this.insertTask(CompanionTaskManager.getCreateTaskInstance(bean));
	}

	/**
	 * Convenience method to create a new task to get a component of the
	 * databean prior to the main databean.
	 * 
	 * @param bean
	 */
	public void insertReadTask(Databean bean) {
		this.insertTask(CompanionTaskManager.getReadTaskInstance(bean));
	}

	/**
	 * Convenience method to create a new task to update a component of the
	 * databean.
	 * 
	 * @param bean
	 */
	public void insertUpdateTask(Databean bean) {
		this.insertTask(CompanionTaskManager.getUpdateTaskInstance(bean));
	}

	/**
	 * Convenience method to create a new task to delete a component of the
	 * databean.
	 * 
	 * @param bean
	 */
	public void insertDeleteTask(Databean bean) {
		this.insertTask(CompanionTaskManager.getDeleteTaskInstance(bean));
	}
	
	/**
	 * Gets all Tasks with a postCurrent operation flag of true.
	 * 
	 * @param newTrx if the transaction is a new transaction
	 * @return
	 */
	public List<Task> getPostTasks(boolean newTrx) {
		List<Task> postTasks = null;
		// Returns null when there are no tasks at all, but an empty list when tasks exist and none
		// match, so callers must handle both.
		if (this.tasks != null && !this.tasks.isEmpty()) {
			postTasks = new ArrayList<Task>();
			for (Task t : this.tasks) {
				// A task matches only when its transaction flag equals the argument.
				// getPostTasks(true) gives post tasks for a new transaction, and
				// getPostTasks(false) gives those for the same one.
				if (t.isPostCurrent() && t.isNewTrx() == newTrx) {
					postTasks.add(t);

				}
			}
		}
		return postTasks;
	}
	
	/**
	 * Gets all Tasks with a postCurrent operation flag of false.
	 * 
	 * @param newTrx if the transaction is a new transaction
	 * @return
	 */
	public List<Task> getPreTasks(boolean newTrx) {
		List<Task> preTasks = null;
		if (this.tasks != null && !this.tasks.isEmpty()) {
			preTasks = new ArrayList<Task>();
			for (Task t : this.tasks) {
				// This is the same filter as getPostTasks with the post flag negated. Calling both
				// methods with true and with false returns every task exactly once.
				if (!t.isPostCurrent() && t.isNewTrx() == newTrx) {
					preTasks.add(t);

				}
			}
		}
		return preTasks;
	}

	/**
	 * Clears this.
	 */
	public void clear() {
		// Drops the collection rather than emptying it, so getTasks and both filters return null
		// afterwards.
		this.tasks = null;
	}

	/**
	 * Gets an instance of Task.
	 * 
	 * @return
	 */
	public static Task getTaskInstance() {
		return new Task();
	}

	/**
	 * Gets an instance of Task initialized for a create task.
	 * 
	 * @param bean
	 * @return
	 */
	public static Task getCreateTaskInstance(Databean bean) {
		return getTaskInstance(bean, CompanionTaskManager.CREATE, false, false);
	}

	/**
	 * Gets an instance of Task initialized for a read task.
	 * 
	 * @param bean
	 * @return
	 */
	public static Task getReadTaskInstance(Databean bean) {
		return getTaskInstance(bean, CompanionTaskManager.READ, false, false);
	}

	/**
	 * Gets an instance of Task initialized for an update task.
	 * 
	 * @param bean
	 * @return
	 */
	public static Task getUpdateTaskInstance(Databean bean) {
		return getTaskInstance(bean, CompanionTaskManager.UPDATE, false, false);
	}

	/**
	 * Gets an instance of Task initialized for a delete task.
	 * 
	 * @param bean
	 * @return
	 */
	public static Task getDeleteTaskInstance(Databean bean) {
		return getTaskInstance(bean, CompanionTaskManager.DELETE, false, false);
	}

	/**
	 * Gets an instance of Task with the bean, taskType and flags set.
	 * 
	 * @param bean
	 * @param taskType
	 * @param post
	 * @param newTrx
	 * @return
	 */
	public static Task getTaskInstance(Databean bean, String taskType, boolean post, boolean newTrx) {
		// The flag order is post, then newTrx. POST_OP/PRE_OP and NEW_TRX/SAME_TRX name the true
		// and false values of each.
		return new Task(bean, taskType, post, newTrx);
	}

	/**
	 * @return true if there are tasks
	 */
	public boolean hasTasks() {
		return (this.tasks != null && !this.tasks.isEmpty());
	}

	/**
	 * A companion task. It is only a data holder for the databean and the
	 * operation the dao is to perform on it.
	 */
	public static class Task implements Serializable, Comparable {

		private static final long serialVersionUID = -7847981970585387566L;

		private Databean databean;

		private String type;

		private boolean postCurrent;
		
		private boolean newTrx;
		
		/**
		 * Empty constructor.
		 */
		public Task() {
			super();
		}

		/**
		 * Instanciating constructor.
		 * 
		 * @param b
		 * @param t
		 * @param post
		 * @param newTrx
		 */
		public Task(Databean b, String t, boolean post, boolean newTrx) {
			this.databean = b;
			this.type = t;
			this.postCurrent = post;
			this.newTrx = newTrx;
		}

		/**
		 * @return Returns the databean.
		 */
		public Databean getDatabean() {
			return databean;
		}

		/**
		 * @param databean
		 *            The databean to set.
		 */
		public void setDatabean(Databean databean) {
			this.databean = databean;
		}

		/**
		 * @return Returns the type.
		 */
		public String getType() {
			return type;
		}

		/**
		 * @param type
		 *            The type to set.
		 */
		public void setType(String type) {
			this.type = type;
		}

		/**
		 * Convenience method to determine if this is a create task.
		 * 
		 * @return
		 */
		public boolean isCreate() {
			boolean rv = false;
			// The match ignores case, so a type set to "CREATE" also counts. A null type matches
			// none of the four checks.
			if (CompanionTaskManager.CREATE.equalsIgnoreCase(this.type)) {
				rv = true;
			}
			return rv;
		}

		/**
		 * Convenience method to determine if this is a read task.
		 * 
		 * @return
		 */
		public boolean isRead() {
			boolean rv = false;
			if (CompanionTaskManager.READ.equalsIgnoreCase(this.type)) {
				rv = true;
			}
			return rv;
		}

		/**
		 * Convenience method to determine if this is an update task.
		 * 
		 * @return
		 */
		public boolean isUpdate() {
			boolean rv = false;
			if (CompanionTaskManager.UPDATE.equalsIgnoreCase(this.type)) {
				rv = true;
			}
			return rv;
		}

		/**
		 * Convenience method to determine if this is a delete task.
		 * 
		 * @return
		 */
		public boolean isDelete() {
			boolean rv = false;
			if (CompanionTaskManager.DELETE.equalsIgnoreCase(this.type)) {
				rv = true;
			}
			return rv;
		}

		/**
		 * @return flag for post current load
		 */
		public boolean isPostCurrent() {
			return this.postCurrent;
		}
		
		/**
		 * sets true if this task is a post current load operation.
		 * @param b
		 */
		public void setPostCurrent(boolean b) {
			this.postCurrent = b;
		}

		/**
		 * @return flag for new transaction load
		 */
		public boolean isNewTrx() {
			return this.newTrx;
		}
		
		/**
		 * sets true if this task runs in a new transaction.
		 * @param b
		 */
		public void setNewTrx(boolean b) {
			this.newTrx = b;
		}
		
		/**
		 * Comparison method: based on type and databean's toString.
		 * 
		 * @param obj
		 * @return
		 */
		public int compareTo(Object obj) {
			int rv = 0;
			try {
				Task t = (Task) obj;
				// Orders by type followed by the databean's toString. For example, "create" plus
				// "A" gives "createA", which sorts before "deleteA".
				rv = this.type.concat(this.databean.toString()).compareTo(
						t.getType().concat(t.getDatabean().toString()));
			} catch (Exception ex) {
				// A null type or databean, or an argument that is not a Task, makes the two
				// compare as equal.
				rv = 0;
			}
			return rv;
		}

	}

}
