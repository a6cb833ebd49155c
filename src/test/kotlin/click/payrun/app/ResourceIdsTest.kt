package click.payrun.app

import org.junit.Assert.assertEquals
import org.junit.Test

class ResourceIdsTest : AppTest() {
  /** Every id of both committed R classes names its own resource in the linked table. */
  @Test
  fun committedIdsResolveToTheirNames() {
    var checked = 0
    for (r in listOf(R::class.java, androidx.fragment.R::class.java)) {
      for (type in r.declaredClasses.filter { it.simpleName != "styleable" }) {
        for (field in type.declaredFields) {
          val id = field.getInt(null)
          val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
          assertEquals(field.toString(), "${type.simpleName}/$name",
            context.resources.getResourceTypeName(id) + "/" + context.resources.getResourceEntryName(id))
          checked++
        }
      }
    }
    assertEquals(208, checked)
  }
}
