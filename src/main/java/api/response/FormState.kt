/*
 * Serializable, mutable holder for a form's texts and its changed, complete and valid flags.
 */
package api.response

import java.io.Serializable

class FormState : Serializable {
    var changed = false
    var name = ""
    var text = ""
    var detail = ""
    var complete = false
    var valid = false
}
