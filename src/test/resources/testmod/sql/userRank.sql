$select u.id, row_number() over (order by u.age) rn from t_user u where u.age >= {minAge}$
