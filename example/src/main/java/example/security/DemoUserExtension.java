package example.security;

import com.dradanex.cloudt.security.CurrentUserExtension;
import com.dradanex.cloudt.security.entity.GeneralUserDetails;

import org.springframework.stereotype.Component;

/**
 * 当前用户的扩展信息：用户的显示名称
 */
@Component
public class DemoUserExtension implements CurrentUserExtension<String> {

    @Override
    public String extension(GeneralUserDetails userDetails) {
        return "用户" + userDetails.getUsername();
    }
}
