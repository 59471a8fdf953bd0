/*
 * Pairs a nullable list of tasks with a nullable list of visits.
 */
package com.privelio.wasamasellerapp.BaseAPI.models

import com.privelio.wasamasellerapp.models.VisitModel

data class TasksVisitsModel(
    var tasks: ArrayList<TaskModel>?,
    var visits: ArrayList<VisitModel>?
)
